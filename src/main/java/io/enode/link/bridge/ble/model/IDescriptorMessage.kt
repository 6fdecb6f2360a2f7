/*
 * Inherits the address and the service and characteristic UUIDs, the full path to the descriptor.
 */
package io.enode.link.bridge.ble.model

/**
 * A bridge message addressed to a descriptor of a characteristic.
 */
interface IDescriptorMessage : ICharacteristicMessage {
    val descriptorUUID: String
}
