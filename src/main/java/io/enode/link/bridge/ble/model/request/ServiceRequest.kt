package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.ble.model.IServiceMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Request addressed to a GATT service of a Bluetooth device.
 *
 * @property address The address of the target Bluetooth device.
 * @property serviceUUID The UUID of the target service.
 */
@Keep
@Serializable
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : IServiceMessage {

    /**
     * Uses the default Json instance, so the property names are the JSON keys; renaming address or
     * serviceUUID changes the serialized form.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
