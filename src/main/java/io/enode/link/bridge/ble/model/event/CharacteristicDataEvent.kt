/*
 * Event value pairing a hex data string with the address, service UUID and characteristic UUID it
 * belongs to.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class CharacteristicDataEvent(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage,
    IDataMessage {
    /**
     * Uses the default Json settings, so each of the four fields appears as a key named after its
     * property.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
