package io.enode.link.ble

/**
 * An interface that provides contracts for remote Bluetooth GATT descriptors.
 */
interface IBluetoothRemoteGATTDescriptor {
    /**
     * Retrieves the current value of this descriptor.
     *
     * @return the value of this descriptor
     */
    fun readValue(): ByteArray

    /**
     * Sends the data to the descriptor and invokes the given callback.
     *
     * @param data     the data that should be written to this descriptor
     * @param callback the callback to run when the writing operation has completed.
     *
     */
    fun writeValue(data: ByteArray, callback: (Exception?) -> Unit)
}
