package io.enode.link.model

import androidx.annotation.Keep

import kotlinx.serialization.Serializable

/**
 * Session data for tracking the link state
 *
 * @property linkState The link state string
 * @property apiBaseUrl The API base URL
 */
@Keep
@Serializable
internal data class LinkTokenSessionData(
    val linkState: String = "",
    val apiBaseUrl: String = "",
)
