/*
 * Holds a device request's options and name or service filters, and encodes itself to a JSON
 * string as a BridgeMessage.
 */
package io.enode.link.bridge.ble.model.request

import androidx.annotation.Keep
import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Keep
@Serializable
data class RequestDeviceRequest(
    val acceptAllDevices: Boolean = false,
    val filters: List<RequestDeviceFilter>?,
    val optionalServices: List<String>?,
    val magicSelect: List<String>? = null
) : BridgeMessage {
    @Serializable
    data class RequestDeviceFilter(
        val name: String? = null,
        val namePrefix: String? = null,
        val services: List<String>? = null
    )

    override fun serialize(): String {
        /**
         * Json.Default does not encode default values, so acceptAllDevices=false and
         * magicSelect=null are left out of the JSON.
         */
        return Json.Default.encodeToString(RequestDeviceRequest.serializer(), this)
    }
}
