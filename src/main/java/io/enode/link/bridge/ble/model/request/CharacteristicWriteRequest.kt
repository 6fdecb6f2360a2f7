/*
 * Names a characteristic by address, service UUID and characteristic UUID, adds a hex payload for
 * writing, and encodes all four as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicWriteRequest (
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    override fun serialize(): String {
        // The generated serializer for this class writes all four properties, so hex travels as
        // the same string it was given.
        return Json.encodeToString(serializer(), this)
    }
}
