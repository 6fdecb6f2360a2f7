/*
 * Adds the service UUID, kept as a String, to the inherited device address.
 */
package io.enode.link.bridge.ble.model

/**
 * A bridge message addressed to a GATT service of a Bluetooth device.
 */
interface IServiceMessage : IConnectionMessage {
    val serviceUUID: String
}
