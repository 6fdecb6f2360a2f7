package io.enode.link.model

import android.net.Uri
import android.util.Base64

import androidx.annotation.Keep

import io.enode.link.util.EnodeLog

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Main data model for link token
 * Contains all parsed information from a Base64-encoded link token
 *
 * @property urlData The URL-specific data component of the link token
 * @property stateData The state-specific data component of the link token
 * @property state The raw link state string
 * @property baseUrl The API base URL
 */
@Keep
@Serializable
data class LinkTokenData(
    val urlData: LinkTokenUrlData,
    val stateData: LinkTokenStateData,
    val state: String,
    val baseUrl: String,
) {
    companion object {
        /**
         * Factory method to create LinkTokenData from a Base64-encoded string
         * Handles the complete parsing chain with proper error handling
         *
         * @param encodedString The Base64-encoded link token
         * @return LinkTokenData instance if successful, null otherwise
         */
        fun fromBase64(encodedString: String): LinkTokenData? {
            // Any failure below, such as invalid Base64 or JSON that does not fit the model, is
            // logged and turned into null, so callers never see an exception.
            return try {
                // Extra fields in either JSON payload are skipped instead of failing the decode.
                val json = Json { ignoreUnknownKeys = true }

                // Step 1: Decode Base64 to LinkTokenUrlData
                val bytes = Base64.decode(encodedString, Base64.DEFAULT)
                val jsonString = String(bytes, Charsets.UTF_8)
                val urlData = json.decodeFromString<LinkTokenUrlData>(jsonString)

                // Step 2: Extract and decode the state from the URL path
                val sessionData = Uri.parse(urlData.linkUrl).path?.let { path ->
                    val segment = path.substringAfterLast("/")
                    // Only the last path segment carries the session; for a path /a/b/XYZ, only
                    // XYZ is decoded.
                    val sessionJson = Base64.decode(segment, Base64.DEFAULT)
                    val sessionJsonString = String(sessionJson, Charsets.UTF_8)
                    json.decodeFromString<LinkTokenSessionData>(sessionJsonString)
                } ?: run {
                    LinkTokenSessionData()
                }

                // Step 3: Parse the state string into LinkTokenStateData
                val stateData = LinkTokenStateData.fromLinkState(sessionData.linkState) ?: LinkTokenStateData()

                // Step 4: Create the final LinkTokenData object
                LinkTokenData(
                    urlData = urlData,
                    stateData = stateData,
                    state = sessionData.linkState,
                    baseUrl = sessionData.apiBaseUrl,
                )
            } catch (e: Exception) {
                EnodeLog.e("Failed to convert Base64 into LinkTokenData", e)
                null
            }
        }
    }
}
