/*
 * Gives page JavaScript an oauth() entry point through a WebView interface, checking the
 * authorize, intercept and return URLs in that order. A missing URL is only logged, and the call
 * ends. Otherwise the optional header JSON is decoded, and everything goes to the OAuth web view
 * client held by the shared kit context.
 */
package io.enode.link.bridge.oauth

import android.webkit.JavascriptInterface
import io.enode.link.bridge.oauth.model.OAuthInterceptConfig
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import kotlinx.serialization.json.Json

internal class OAuthInterface (private val kitContext: KitContext) {
    companion object {
        private const val LOG_PREFIX = "[OAuthInterface] "
    }

    @JavascriptInterface
    fun oauth(authorizeUrl: String?, interceptUrl: String?, returnUrl: String?, customHeaders: String?) {
        if (authorizeUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without authorize url")
        } else if(interceptUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without intercept url")
        } else if(returnUrl == null) {
            EnodeLog.e("$LOG_PREFIX Attempted to call oauth() without return url")
        } else {
            // A null customHeaders is decoded as an empty JSON object, and text that fails to
            // decode throws out of this call.
            val customOAuthWebHeaders = Json.decodeFromString(
                OAuthInterceptConfig.serializer(),
                customHeaders ?: "{}"
            )
            EnodeLog.i("$LOG_PREFIX Attempting to navigate to external url '$authorizeUrl'")
            kitContext.oauthWebViewClient.configureOAuthCapture(OAuthCaptureConfig(interceptUrl, returnUrl, customOAuthWebHeaders), authorizeUrl)
        }
    }
}
