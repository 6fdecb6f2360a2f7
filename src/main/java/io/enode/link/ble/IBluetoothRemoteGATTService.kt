package io.enode.link.ble

import java.util.UUID

/**
 * An interface that provides contracts for remote Bluetooth GATT services.
 */
interface IBluetoothRemoteGATTService {
    /**
     * Get the first occurrence of the given characteristic.
     *
     * @param characteristicUUID UUID of required characteristic.
     * @return characteristic with the given UUID or null if not present in remote device.
     */
    fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic?

    /**
     * Find all characteristics that have the given UUID.
     *
     * @param characteristicUUID UUID of required characteristic
     * @return list of characteristics matching the filter
     */
    fun getCharacteristics(characteristicUUID: UUID): List<IBluetoothRemoteGATTCharacteristic>

    /**
     * Returns all characteristics for this service.
     *
     * @return all the service's characteristics.
     */
    fun getCharacteristics(): List<IBluetoothRemoteGATTCharacteristic>
}
