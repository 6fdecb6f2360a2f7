/*
 * Holds one descriptor write (device address, service, characteristic and descriptor UUIDs, and
 * hex payload) and encodes itself as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep

import io.enode.link.bridge.ble.model.IDataMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class DescriptorWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String,
    override val hex: String,
) : IDescriptorMessage, IDataMessage {
    /**
     * Uses default Json settings and the generated serializer, so the JSON keys match the property
     * names.
     */
    override fun serialize() = Json.encodeToString(serializer(), this)
}
