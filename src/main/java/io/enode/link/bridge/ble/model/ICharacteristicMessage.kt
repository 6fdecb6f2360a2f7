/*
 * Inherits address and serviceUUID, so one message fully locates the characteristic.
 */
package io.enode.link.bridge.ble.model

/**
 * A bridge message addressed to a characteristic of a GATT service.
 */
interface ICharacteristicMessage : IServiceMessage {
    val characteristicUUID: String
}
