/*
 * Identifies one characteristic by device address, service UUID and characteristic UUID, and
 * encodes itself as a JSON string.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicRequest (
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
) : ICharacteristicMessage {
    override fun serialize(): String {
        // The default Json instance writes the three properties under their Kotlin property names.
        return Json.encodeToString(serializer(), this)
    }
}
