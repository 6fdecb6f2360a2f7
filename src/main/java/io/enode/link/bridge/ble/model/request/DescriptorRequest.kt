/*
 * Identifies a descriptor by address and three UUID strings, and renders that request as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class DescriptorRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String
) : IDescriptorMessage {
    override fun serialize(): String {
        // All four strings go out as given, and nothing checks their format.
        return Json.encodeToString(serializer(), this)
    }
}
