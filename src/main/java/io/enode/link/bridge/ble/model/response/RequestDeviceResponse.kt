package io.enode.link.bridge.ble.model.response

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Response to a device request, carrying the device's address and name.
 *
 * @param address The address of the device.
 * @param name The name of the device.
 */
@Keep
@Serializable
data class RequestDeviceResponse(
    val address: String,
    val name: String?,
) : BridgeMessage {

    /**
     * Neither field has a default, so both keys always appear in the output; renaming a property
     * renames its JSON key.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
