package io.enode.link.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

/**
 * An interface that provides contracts for remote Bluetooth GATT characteristics.
 */
interface IBluetoothRemoteGATTCharacteristic {
    /**
     * Returns the UUID of this characteristic.
     *
     * @return the UUID
     */
    fun uuid(): UUID

    /**
     * Starts notifications regarding this characteristic.
     *
     * @param callback the callback to run when the operation has completed.
     */
    fun startNotifications(callback: (Exception?) -> Unit)

    /**
     * Stops notifications regarding this characteristic.
     *
     * @param callback the callback to run when the operation has completed.
     */
    fun stopNotifications(callback: (Exception?) -> Unit)

    /**
     * Retrieves the current value of this characteristic.
     *
     * @return the value of this characteristic
     */
    fun readValue(): ByteArray

    /**
     * Sends the data to the characteristic and invokes the given callback.
     *
     * @param value    the data that should be written to this characteristic
     * @param callback the callback to run when the writing operation has completed.
     *
     */
    fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit): Unit

    /**
     * Sends the data to the characteristic and invokes the given callback.
     *
     * @param value the data that should be written to this characteristic
     * @param callback the callback to run when the writing operation has completed.
     *
     */
    fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit): Unit

    /**
     * Gets the first occurrence of the given descriptor if it exists.
     *
     * @param descriptorUUID the descriptor's UUID
     * @return the descriptor that was retrieved, or null
     */
    fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor?

    /**
     * Find all descriptors that have the given UUID.
     *
     * @param descriptorUUID UUID of required descriptor
     * @return list of descriptors matching the filter
     */
    fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor>

    /**
     * Receives the write-completion report for this characteristic. The parameters match
     * BluetoothGattCallback.onCharacteristicWrite, where status is BluetoothGatt.GATT_SUCCESS when
     * the write succeeded and any other value when it failed.
     */
    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
}
