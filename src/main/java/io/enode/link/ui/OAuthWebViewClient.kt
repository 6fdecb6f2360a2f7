/*
 * Drives an OAuth sign-in inside the kit's external WebView and turns the redirect to a configured
 * intercept URL into a return URL reported to listeners. configureOAuthCapture stores the config,
 * then on the UI thread attaches this client, loads the authorize URL with custom headers and user
 * agent, and calls startOAuthCapture, which notifies listeners and enables the WebView.
 * shouldOverrideUrlLoading then checks each navigation: a URL containing interceptUrl is rewritten
 * by generateOAuthReturnUrl and finishes the capture, while other URLs are reloaded with per-URL
 * headers. A user cancel or a failure to build the return URL goes through cancelOAuthCapture.
 * Listeners are held in a companion-object set, so all instances share them.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

/**
  Captures an OAuth flow rendered by an external WebView.
 */
internal class OAuthWebViewClient(
        kitContext: KitContext
) : ExternalWebViewClient(
        kitContext
) {
    /**
     * The listener set lives in the companion, so every instance notifies the same listeners, and
     * because it is a HashSet, adding the same listener twice registers it once.
     */
    companion object {
        private const val LOG_PREFIX = "[OAuthWebViewClient]"

        // User of the client should listen for oauth-capture-related events and behave accordingly
        private val oauthCaptureListeners = HashSet<OAuthCaptureListener>()
        fun addListener(listener: OAuthCaptureListener) {
            oauthCaptureListeners.add(listener)
        }

        fun removeAllListeners() {
            oauthCaptureListeners.clear()
        }

        fun removeListener(listener: OAuthCaptureListener) {
            oauthCaptureListeners.remove(listener)
        }
    }

    /**
     * Set by configureOAuthCapture and cleared by finishOAuthCapture; while it is non-null,
     * shouldOverrideUrlLoading intercepts or reloads navigations.
     */
    private var oAuthCaptureConfig: OAuthCaptureConfig? = null

    // `true` if OAuth capture is in progress
    var isOAuthCaptureInProgress: Boolean = false
        private set

    /**
     * The existing query of returnUrl is kept and each pair is appended after it, encoded by
     * Uri.Builder.
     */
    private fun appendParamsToReturnUrl(returnUrl: String, params: Map<String, String>): String {
        val uriBuilder = Uri.parse(returnUrl).buildUpon()
        for (param in params) {
            uriBuilder.appendQueryParameter(param.key, param.value)
        }
        return uriBuilder.build().toString()
    }

    private fun cancelOAuthCapture(error: OAuthCaptureError) {
        error.log()
        isOAuthCaptureInProgress = false
        oauthCaptureListeners.forEach {
            it.onOAuthCaptureCancelled(error)
        }
        kitContext.setExternalWebViewEnabled(false)
    }

    /**
     * Notify listeners that the capture finished and reset the WebView's user agent.
     */
    private fun finishOAuthCapture(webView: WebView?, interceptedUri: String) {
        // Listeners receive the sanitized form of the URL, the same string that is logged.
        val sanitizedUri = kitContext.getSanitizedUrl(interceptedUri)
        EnodeLog.i("$LOG_PREFIX OAuth Capture finished: $sanitizedUri")
        isOAuthCaptureInProgress = false
        oauthCaptureListeners.forEach {
            it.onOAuthCaptureFinished(sanitizedUri)
        }
        // A null user agent makes the WebView fall back to its default, undoing the custom one set
        // for the flow.
        webView?.settings?.userAgentString = null
        oAuthCaptureConfig = null
    }

    /**
     * Build the return URL from the configured 'returnUrl' and the query params of [interceptedUrl].
     */
    private fun generateOAuthReturnUrl(interceptedUrl: String): String? = try {
        // With no config or no returnUrl the result is null, and shouldOverrideUrlLoading then
        // returns false so the WebView loads the URL itself.
        oAuthCaptureConfig?.returnUrl?.let { returnUrl ->
            val interceptedParams = getUrlParams(interceptedUrl)
            val returnUrlParams = getUrlParams(returnUrl)

            // Create params for the return URL and keep track of overrides
            val modifiedParams = mutableMapOf<String, String>()
            interceptedParams.forEach {
                val (k, v) = it
                if (returnUrlParams.containsKey(k)) {
                    modifiedParams["${k}_vendor"] = v
                } else {
                    modifiedParams[k] = v
                }
            }

            appendParamsToReturnUrl(returnUrl, modifiedParams)
        }
    } catch (e: Exception) {
        // Any exception, such as one from URI parsing, cancels the whole capture and notifies
        // listeners, not just this navigation.
        cancelOAuthCapture(OAuthCaptureError.ReturnUrlGenerateFailure(oAuthCaptureConfig, e))
        null
    }

    private fun getUrlParams(urlString: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        val uri = Uri.parse(urlString)
        // getQueryParameter yields the first decoded value, so for a repeated key only its first
        // value is kept.
        uri.queryParameterNames.forEach { paramName ->
            val value = uri.getQueryParameter(paramName)
            value?.let {
                result[paramName] = it
            }
        }

        return result
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val externalWebView = kitContext.externalWebView
        // Attaching this client is what routes the WebView's navigations into
        // shouldOverrideUrlLoading and onPageStarted.
        externalWebView.webViewClient = this
        externalWebView.settings.javaScriptEnabled = true
    }

    private fun startOAuthCapture(authRequiredEvent: OAuthCaptureConfig) {
        EnodeLog.i("$LOG_PREFIX OAuth Capture has been configured: ${authRequiredEvent.interceptUrl} -> ${authRequiredEvent.returnUrl}")
        // The flag is set before listeners run, so they see the capture as in progress.
        isOAuthCaptureInProgress = true
        oauthCaptureListeners.forEach {
            it.onOAuthCaptureStarted(authRequiredEvent)
        }

        // Enable the WebView
        kitContext.setExternalWebViewEnabled(true) {
            cancelOAuthCapture(OAuthCaptureError.CancelledByUser)
        }
    }

    /**
     * Configure OAuth Capture: loads [authorizeUrl] in the external WebView and starts intercepting.
     *
     * @param config OAuth capture configuration
     * @param authorizeUrl Authorise url that will be loaded
     */
    fun configureOAuthCapture(config: OAuthCaptureConfig, authorizeUrl: String) {
        // The config is stored on the calling thread before the UI-thread block runs, so
        // interception is armed before the page loads.
        oAuthCaptureConfig = config
        val externalWebView = kitContext.externalWebView
        kitContext.activity.runOnUiThread {
            // Initialise the WebView and set custom headers
            try {
                initWebView()
                val customHeaders = config.interceptConfig.getCustomHeaders(authorizeUrl)
                externalWebView.settings.userAgentString = customHeaders.userAgent
                externalWebView.loadUrl(authorizeUrl, customHeaders.headers ?: emptyMap())
            } catch (e: Exception) {
                EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", e)
                // If initWebView or the header lookup throws, the URL is loaded without custom
                // headers and capture still starts.
                externalWebView.loadUrl(authorizeUrl)
            }

            startOAuthCapture(config)
        }
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)

        kitContext.toolbarTextView.text = url?.toString() ?: ""
        // When a page starting with about:blank begins loading, the WebView goes back, returning
        // the user to the previous page.
        if (url?.toString()?.startsWith("about:blank") == true) {
            kitContext.externalWebView.goBack()
        }
    }

    /**
     * Returning true means this client handled the navigation, either by finishing the capture or
     * by reloading with headers; false lets the WebView load it itself. Interception matches any
     * URL that contains interceptUrl as a substring.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        oAuthCaptureConfig?.let { authRequiredEvent ->
            if (url.contains(authRequiredEvent.interceptUrl)) {
                EnodeLog.i("$LOG_PREFIX Intercepting $url")
                // When generateOAuthReturnUrl has thrown, it has already cancelled the capture
                // before this returns false.
                val newReturnUrl = generateOAuthReturnUrl(url) ?: return false

                finishOAuthCapture(view, newReturnUrl)
                return true
            }
        }

        return oAuthCaptureConfig?.let { authRequiredEvent ->
            try {
                // Each navigation is reissued with the headers and user agent the config computes
                // for that URL.
                val customHeaders = authRequiredEvent.interceptConfig.getCustomHeaders(url)
                view?.settings?.userAgentString = customHeaders.userAgent
                view?.loadUrl(url, customHeaders.headers ?: emptyMap())
                true
            } catch (e: Exception) {
                EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", e)
                false
            }
        } ?: false
    }

    /**
     * Each error carries a message and an optional exception; log picks error or info level
     * depending on whether an exception is present.
     */
    internal sealed class OAuthCaptureError(val message: String, val exception: Exception? = null) {
        object CancelledByUser : OAuthCaptureError(message = "OAuthCapture was cancelled by the user")
        data class ReturnUrlGenerateFailure(
                val config: OAuthCaptureConfig?,
                val e: Exception? = null
        ) : OAuthCaptureError(
                message = "Failed to generate valid 'returnUrl'. Config: $config",
                exception = e
        )

        fun log() {
            /**
             * The local copy allows the smart cast to non-null on the property.
             */
            val exception = exception
            if (exception != null) {
                EnodeLog.e("$LOG_PREFIX OAuth Capture was cancelled: $message", exception)
            } else {
                EnodeLog.i("$LOG_PREFIX OAuth Capture was cancelled: $message")
            }
        }
    }

    override val logPrefix: String get() {
        return LOG_PREFIX
    }
}
