package io.enode.link.ble

import java.util.UUID

/**
 * An interface that provides contracts for remote Bluetooth GATT servers.
 */
interface IBluetoothRemoteGATTServer {
    /**
     * Connects to the GATT server of the remote device.
     */
    fun connect()

    /**
     * Disconnects from the GATT server of the remote device.
     */
    fun disconnect()

    /**
     * Gets the primary service with the given UUID.
     *
     * @param serviceUUID UUID of required service
     * @param callback the callback to run with the service, or null if it is not present, and the
     * error, if any.
     */
    fun getPrimaryService(
        serviceUUID: UUID,
        callback: (service: IBluetoothRemoteGATTService?, e: Exception?) -> Unit
    )

    /**
     * Find all primary services that have the given UUID.
     *
     * @param serviceUUID UUID of required service
     * @param callback the callback to run with the list of services matching the filter and the
     * error, if any.
     */
    fun getPrimaryServices(
        serviceUUID: UUID,
        callback: (services: List<IBluetoothRemoteGATTService>, e: Exception?) -> Unit
    )
}
