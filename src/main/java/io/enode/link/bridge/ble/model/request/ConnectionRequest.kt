/*
 * Carries one address as a connection request that renders itself as JSON.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
@Keep
data class ConnectionRequest(override val address: String) : IConnectionMessage {
    override fun serialize(): String {
        // With the default Json config, the key is the property name, address.
        return Json.encodeToString(serializer(), this)
    }
}
