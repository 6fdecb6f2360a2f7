/*
 * Root of the address chain that the service, characteristic and descriptor messages extend.
 */
package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

/**
 * A bridge message addressed to a Bluetooth device.
 */
interface IConnectionMessage : BridgeMessage {
    val address: String
}
