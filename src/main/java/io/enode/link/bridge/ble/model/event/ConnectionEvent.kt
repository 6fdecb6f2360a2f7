/*
 * Event value carrying only an address; serialize() renders it as a one-field JSON object with the
 * default Json settings.
 */
package io.enode.link.bridge.ble.model.event

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ConnectionEvent(
    override val address: String
): IConnectionMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
