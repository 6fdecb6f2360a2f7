package io.enode.link.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.model.ErrorCodes
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

internal class LinkKitWebViewClient(
    private val kitContext: KitContext
) : WebViewClient(), OAuthCaptureListener {

    /**
     * Are we in the process of loading an OAuth return URL?
     * This is used to determine when to hide the external oauth WebView.
     */
    private var isLoadingOAuthReturnUrl = false

    private var isServerSidePolyfillInitialized = false

    private var linkFinishedRedirectUrl: String? = null
    private var onErrorCallback: ((String, String) -> Unit)? = null
    private var onLinkFinishedCallback: (() -> Unit)? = null
    private var polyfill:String? = null
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Are we allowed to add our JavaScript polyfill once a new page request has been made?
     *
     */
    private var isPolyfillInjectionAllowed = true

    /**
     * The built-in polyfill defines SDKCallbackHandler, which onPageStarted checks for. Without
     * it, replies go to AndroidCallbackHandler on the server-side polyfill. Changing
     * configurePolyfill later changes where pending replies go.
     */
    private val callbackFuncName
        get() = if (polyfill == null) "AndroidCallbackHandler" else "SDKCallbackHandler"


    /**
     * Returns true when the URL carries an error parameter. The caller then consumes the
     * navigation instead of loading the page. The description defaults to "Unknown" when absent.
     */
    private fun handleBackendError(uri: Uri): Boolean {
        uri.getQueryParameter(PARAM_ERROR)?.let { code ->
            val description = uri.getQueryParameter(PARAM_ERROR_MESSAGE) ?: "Unknown"

            EnodeLog.e("$LOG_PREFIX Received error from backend. Code: '$code' - Description: $description")
            onErrorCallback?.invoke(code, description)

            return true
        }

        return false
    }

    /**
     * Configures the current WebViewClient to accept a link finished redirect URL and
     * a callback to handle that redirect
     *
     * @param uri The URL to which the WebView redirects when the Link process has been completed.
     * @param linkFinishedCallback When the link process has been completed, what should we do?
     */
    fun configureLinkRedirectUri(uri: String, linkFinishedCallback: () -> Unit) {
        this.linkFinishedRedirectUrl = uri
        this.onLinkFinishedCallback = linkFinishedCallback
        EnodeLog.i("$LOG_PREFIX Link UI redirect uri has been configured: $uri")
    }

    /**
     * Initializes the WebView that houses the Link process
     *
     * @param urlToLoad What URL should we use to load up the Link process?
     * @param onError What should we do when we receive an error?
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(urlToLoad: String, onError: (String, String) -> Unit) {
        onErrorCallback = onError
        // Registers this client so that a finished OAuth capture loads its return URL in the Link
        // WebView.
        OAuthWebViewClient.addListener(this)

        kitContext.linkKitWebView.apply {
            webViewClient = kitContext.linkKitWebViewClient
            settings.javaScriptEnabled = true
            // We need to add JavaScript interface to the webview to support Bluetooth connectivity.
            addJavascriptInterface(BluetoothInterface(kitContext), "AndroidBluetooth")
            addJavascriptInterface(OAuthInterface(kitContext), "AndroidOAuth")

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)

                    // Show the root layout once the page is at least 25% loaded.
                    if (kitContext.rootLayout.visibility != View.VISIBLE && this@apply.progress >= 25) {
                        kitContext.rootLayout.visibility = View.VISIBLE
                    }

                    // Only true while the OAuth return URL is being loaded.
                    if (this@LinkKitWebViewClient.isLoadingOAuthReturnUrl && this@apply.progress >= 50) {
                        // Hides the external WebView
                        kitContext.setExternalWebViewEnabled(false)
                        this@LinkKitWebViewClient.isLoadingOAuthReturnUrl = false
                    }
                }
            }

            // Load up the Link UI experience
            loadUrl(urlToLoad)
        }
    }

    override fun onOAuthCaptureCancelled(error: OAuthWebViewClient.OAuthCaptureError) {
        // no op
    }

    override fun onOAuthCaptureFinished(returnUrl: String) {
        kitContext.linkKitWebView.loadUrl(returnUrl)
        // The flag stays set until onProgressChanged sees at least 50% progress. It then hides the
        // external WebView and clears the flag.
        this.isLoadingOAuthReturnUrl = true
    }

    override fun onOAuthCaptureStarted(config: OAuthCaptureConfig) {}

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        EnodeLog.i("$LOG_PREFIX onPageFinished() -- URL: '$url'")

        // Make sure the root layout is visible once the page has finished loading.
        if(kitContext.rootLayout.visibility != View.VISIBLE) kitContext.rootLayout.visibility = View.VISIBLE

        // After the server-side polyfill has been initialized once, later page loads skip the
        // check.
        if (this.isServerSidePolyfillInitialized) {
            return
        }

        synchronized(this) {
            if (this.polyfill == null && view != null) {
                // No built-in polyfill is configured.
                // Before we do anything, we should check if the SDK polyfill
                // is present on this page, if that's the case, initialize
                // communication with the WebView

                val js = "typeof window['AndroidSDKInit'] === 'function'"
                // evaluateJavascript returns JSON-encoded results, so a boolean true arrives as
                // the string "true".
                view.evaluateJavascript(js, WebViewStringCallback(this, view))
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)


        EnodeLog.i("$LOG_PREFIX onPageStarted() -- URL: '$url'")

        if (!this.isPolyfillInjectionAllowed) {
            // Skip polyfill injection when it is not allowed.
            return
        }

        synchronized(this) {
            val polyfill = this.polyfill
            if (polyfill != null && view != null) {
                // Before injecting our polyfill on the page, we should check if the polyfill
                // was already injected in a previous page load.
                val js = "typeof window['SDKCallbackHandler'] === 'function'"
                // The page is probed first so the polyfill and version info are not injected twice
                // into a page that already defines the handler.
                view.evaluateJavascript(js, WebViewScriptCallback(view, this, polyfill))
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        sslErrorHandler: SslErrorHandler?,
        error: SslError?
    ) {
        // With no error object, nothing is logged or reported.
        if (error == null) {
            return
        }

        // Maps the platform SSL codes to readable text for the error callback. Unknown codes fall
        // back to a generic message.
        val err = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "SSL_NOTYETVALID - The certificate is not yet valid"
            SslError.SSL_EXPIRED -> "SSL_EXPIRED - The certificate has expired"
            SslError.SSL_IDMISMATCH -> "SSL_IDMISMATCH - Hostname mismatch"
            SslError.SSL_UNTRUSTED -> "SSL_UNTRUSTED - The certificate authority is not trusted"
            SslError.SSL_DATE_INVALID -> "SSL_DATE_INVALID - The date of the certificate is invalid"
            else -> "SSL_INVALID - A generic error occurred"
        }

        EnodeLog.e("$LOG_PREFIX SSL Error received: $err")

        onErrorCallback?.invoke(ErrorCodes.sslError, err)
    }

    fun reject(returnChannel: String, exception: Exception) {
        EnodeLog.e("$LOG_PREFIX Rejecting promise on $returnChannel with exception", exception)

        // evaluateJavascript must run on the main looper, so the call is posted there. Callers of
        // resolve and reject may be on other threads.
        handler.post {
            // Escape the message so it stays inside the JavaScript string literal, line breaks too.
            val message = exception.message?.replace("\\", "\\\\")?.replace("\"", "\\\"")
                ?.replace("\n", "\\n")?.replace("\r", "\\r")
            kitContext.linkKitWebView.evaluateJavascript(
                "$callbackFuncName(\"$returnChannel\", null, \"$message\");",
                null
            )
        }
    }

    fun resolve(returnChannel: String, response: String) {
        EnodeLog.i("$LOG_PREFIX Resolving promise on $returnChannel with response '$response'")

        // Backslashes must be escaped before quotes. Otherwise the backslash added in front of
        // each quote would be doubled. Example: a"b\c becomes a\"b\\c. Line breaks are escaped too.
        val r = response.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r")

        handler.post {
            kitContext.linkKitWebView.evaluateJavascript(
                "$callbackFuncName(\"$returnChannel\",\"$r\");",
                null
            )
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {

        EnodeLog.i("$LOG_PREFIX shouldOverrideUrlLoading() -- URL: '${request?.url}'")

        request?.url?.let { url ->
            if (handleBackendError(url)) return true

            val urlString = url.toString()

            linkFinishedRedirectUrl?.let { redirectUrl ->
                if (urlString.contains(redirectUrl)) {
                    onLinkFinishedCallback?.invoke()

                    return true
                }
            }

            // Load overridden hosts through their sanitized URL.
            val shouldOverride =
                    kitContext.shouldOverrideUrlHost(urlString)
            // The original navigation is cancelled and the sanitized URL is loaded in its place.
            if (shouldOverride) {
                view?.loadUrl(
                    kitContext.getSanitizedUrl(
                        urlString
                    )
                )

                return true
            }
        }

        // Let the WebView load the URL itself.
        return false
    }

    private fun buildSDKVersionInfo(): String {
        // os_version is the numeric API level sent as a string. window._LINK_UI_SDK must already
        // exist, because Object.assign throws on undefined.
        return "Object.assign(window._LINK_UI_SDK, {  os: \"android\",  sdk_version: \"1.0.0\",  os_version: \"${Build.VERSION.SDK_INT}\"});"
    }

    fun configurePolyfill(polyfill: String?) {
        this.polyfill = polyfill
    }

    companion object {
        private const val LOG_PREFIX = "[LinkKitWebViewClient]"
        private const val PARAM_ERROR = "error"
        private const val PARAM_ERROR_MESSAGE = "error_description"

        /**
         * Receives the result of the SDKCallbackHandler probe made in onPageStarted and injects
         * [script], the built-in polyfill, unless the page already defines the handler.
         */
        @JvmStatic
        fun injectBuiltInPolyfill(webView: WebView, script: String, client: LinkKitWebViewClient, result: String?) {
            if (result == "true") {
                return
            }

            webView.evaluateJavascript(script, null)
            webView.evaluateJavascript(client.buildSDKVersionInfo(), null)
            EnodeLog.i("$LOG_PREFIX Injected built-in polyfill")
        }

        /**
         * Receives the result of the AndroidSDKInit probe made in onPageFinished and initializes the
         * server-side polyfill when the page has one.
         */
        @JvmStatic
        fun checkServerPolyfills(webView: WebView, client: LinkKitWebViewClient, result: String?) {
            if (result != "true") {
                EnodeLog.i("$LOG_PREFIX Server-Side Android SDK polyfill was not present, not initializing. Check result $result")
                return
            }

            webView.evaluateJavascript("AndroidSDKInit();", null)
            webView.evaluateJavascript(client.buildSDKVersionInfo(), null)
            EnodeLog.i("$LOG_PREFIX Initialized server-side polyfill")
            client.isServerSidePolyfillInitialized = true
        }
    }
}
