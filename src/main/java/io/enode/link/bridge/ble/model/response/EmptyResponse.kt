package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Response that carries no payload besides the [empty] flag.
 */
@Keep
@Serializable
data class EmptyResponse(val empty: Boolean = true) : BridgeMessage {

    /**
     * Default Json omits values equal to their default, so EmptyResponse() encodes as {}.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
