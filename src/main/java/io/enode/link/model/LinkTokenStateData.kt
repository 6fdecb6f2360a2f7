/*
 * Turns a Base64 link state into user id, client id and token, returning null whenever decoding or
 * splitting fails.
 */
package io.enode.link.model

import android.net.Uri
import android.util.Base64
import androidx.annotation.Keep
import io.enode.link.util.EnodeLog
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class LinkTokenStateData (
    val userId: String = "",
    val clientId: String = "",
    val token: String = "",
) {
    companion object {
        fun fromLinkState(encodedLinkState: String): LinkTokenStateData? {
            return try {
                val decodedLinkState: String = Base64.decode(encodedLinkState, Base64.DEFAULT)
                    .toString(charset = Charsets.UTF_8)

                // Expected form: "<uri-encoded userId>@<clientId>:<token>"

                val splitEmail = decodedLinkState.split("@")

                // Exactly one '@' is required; "a@b@c" splits into three parts and is rejected.
                if (splitEmail.count() != 2) {
                    throw IllegalStateException("Invalid LinkState: LinkState contained more than one '@' character")
                }

                // Only the text after '@' is split on ':', so a ':' before the '@' passes through
                // into the user id.
                val splitState = splitEmail.last().split(":")
                if(splitState.count() != 2) {
                    throw IllegalStateException("Invalid LinkState: LinkState contained more than one ':' character")
                }

                // Only the user id is URI-decoded; client id and token are kept verbatim.
                LinkTokenStateData(
                    userId = Uri.decode(splitEmail.first()),
                    clientId = splitState.first(),
                    token = splitState.last()
                )
            } catch (error: Exception) {
                // The checks thrown above also land here, so each rejection is logged and reported
                // as null.
                EnodeLog.e("Failed to extract UserId & ClientId from LinkTokenData", error)
                null
            }
        }
    }
}
