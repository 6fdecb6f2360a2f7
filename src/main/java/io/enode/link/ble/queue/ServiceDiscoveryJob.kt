/*
 * Holds a pending lookup of one service UUID and the callback that receives the service or an
 * error.
 */
package io.enode.link.ble.queue

import androidx.annotation.Keep
import io.enode.link.ble.IBluetoothRemoteGATTService
import java.util.UUID

@Keep
data class ServiceDiscoveryJob(val serviceUUID: UUID, val callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit)
