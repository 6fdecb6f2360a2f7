package io.enode.link.bridge.oauth.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class OAuthInterceptConfig(
    val headers: List<Header>? = null,
) {
    // Uses the first header entry whose regex matches the URL; the user agent is split out from the other headers.
    fun getCustomHeaders(url: String): CustomHeaders {
        // Entries without a regex never match, and the regex may match anywhere in the URL.
        val customHeaders = headers?.find { it.regex?.toRegex()?.containsMatchIn(url) == true }?.set
        // Keys are lowercased so any casing of User-Agent is found; keys differing only by case
        // collapse, and the later one wins.
        val sanitizedHeaders = customHeaders?.mapKeys { (k, _) -> k.lowercase() }
        return CustomHeaders(
            userAgent = sanitizedHeaders?.get("user-agent"),
            headers = sanitizedHeaders?.filterKeys { k -> k != "user-agent" }
        )
    }

    @Keep
    data class CustomHeaders(val userAgent: String?, val headers: Map<String, String>?)

    @Serializable
    @Keep
    data class Header(
        val regex: String? = null,
        val set: Map<String, String>? = null,
    )
}
