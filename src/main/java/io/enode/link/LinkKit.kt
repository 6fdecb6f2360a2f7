/*
 * Runs a web-based linking flow in an activity and returns its outcome to the launching app
 * through setResult extras. onCreate checks that a WebView provider exists, binds BluetoothService
 * and decodes the link token. The page is loaded only once the service connection arrives. While
 * the activity is resumed, GATT broadcasts are forwarded to the page through the shared kitContext
 * web view client. Every exit path, whether success, user cancel or error, sets a result code and
 * finishes the activity.
 */
package io.enode.link

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.enode.link.ble.BluetoothService
import io.enode.link.bridge.ble.model.event.CharacteristicDataEvent
import io.enode.link.bridge.ble.model.event.ConnectionEvent
import io.enode.link.model.ErrorCodes
import io.enode.link.model.LinkTokenData
import io.enode.link.ui.BluetoothConstants
import io.enode.link.ui.OAuthWebViewClient
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class LinkKit : AppCompatActivity() {

    private var linkTokenData: LinkTokenData? = null
    private val kitContext = KitContext(this)
    private var isServiceBound = false

    /**
     * Binding callbacks are delivered on the main thread after onCreate returns, so initLinkToken
     * has already filled linkTokenData when initWebView runs here.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast succeeds only for the in-process BluetoothService binder; any other binder
            // throws ClassCastException.
            val binder = service as BluetoothService.LocalBinder
            kitContext.bluetoothService = binder.getService()

            // The web view starts only once the Bluetooth service is bound, so the page can reach
            // it from its first load. A LinkKit already ending with an error keeps that error.
            if (!isFinishing) initWebView()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            kitContext.bluetoothService = null
        }
    }

    /**
     * Receives only while registered, which is between onResume and onPause, so events sent while
     * paused never reach the page.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothConstants.ACTION_GATT_DEVICE_DISCONNECTED -> {
                    // A broadcast without a device address is dropped without telling the page.
                    val deviceAddress =
                        intent.getStringExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS) ?: return

                    val data = ConnectionEvent(deviceAddress)

                    // A failed disconnect is only logged, and the page is still told the GATT
                    // server disconnected.
                    try {
                        kitContext.getBLEService().disconnect(deviceAddress)
                    } catch (exception: Exception) {
                        Log.e("LinkKit", "Failed to drop GATT object", exception)
                    }

                    kitContext.linkKitWebViewClient.resolve("onGATTServerDisconnected", data.serialize())
                }

                BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED -> {
                    // All four extras are required, and if any one is missing the whole change
                    // event is dropped.
                    val deviceAddress = intent.getStringExtra(BluetoothConstants.INTENT_DATA_DEVICE_ADDRESS) ?: return
                    val serviceUuid =
                        intent.getStringExtra(BluetoothConstants.INTENT_DATA_SERVICE_UUID) ?: return
                    val characteristicUUID =
                        intent.getStringExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_UUID) ?: return

                    val characteristicValue =
                        intent.getStringExtra(BluetoothConstants.INTENT_DATA_CHARACTERISTIC_VALUE) ?: return

                    val data = CharacteristicDataEvent(
                        deviceAddress,
                        serviceUuid,
                        characteristicUUID,
                        characteristicValue
                    )

                    kitContext.linkKitWebViewClient.resolve("onCharacteristicChanged", data.serialize())
                }
            }
        }
    }

    /**
     * Gets the color from the current activity's theme, or returns the specified default color if it can't be resolved.
     * @param attributeId [Int]
     * @param defaultValue [Int] Default color to return if it can't be resolved from the current theme.
     * @return [Int]
     */
    private fun getThemeAttribute(attributeId: Int, defaultValue: Int): Int {
        // The attribute array has one entry, so index 0 is attributeId, and defaultValue is
        // returned when the theme does not define it as a color.
        val styledAttributes = theme.obtainStyledAttributes(intArrayOf(attributeId))
        return styledAttributes.getColor(0, defaultValue)
    }

    private fun returnActivityExited(resultCode: Int, returnIntent: Intent) {
        // setResult must come before finish, or the caller receives the default result without
        // these extras.
        setResult(resultCode, returnIntent)
        finish()
    }

    private fun returnActivityFailed(errorCode: String, errorDetails: String) {
        val returnIntent = Intent()
        returnIntent.putExtra(ERROR_CODE, errorCode)
        returnIntent.putExtra(ERROR_DETAILS, errorDetails)
        // The reason travels in the ERROR_CODE and ERROR_DETAILS extras.
        returnActivityExited(Activity.RESULT_CANCELED, returnIntent)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts on whichever web view is showing, so the external content's history is unwound
        // before the link page's.
        val linkView = if (kitContext.isDisplayingExternalContent) {
            kitContext.externalWebView
        } else {
            kitContext.linkKitWebView
        }

        // Order of handling: step back in history, then close external content, and only then
        // cancel the whole flow.
        if (linkView.canGoBack()) {
            linkView.goBack()
        } else if (kitContext.isDisplayingExternalContent) {
            kitContext.setExternalWebViewEnabled(false)
        } else {
            returnActivityFailed(
                ErrorCodes.cancelledByUser,
                "User navigated from LinkUI to client app using native back-button/gesture."
            )
            // By this point returnActivityFailed has already set RESULT_CANCELED with
            // cancelledByUser and called finish.
            super.onBackPressed()
        }
    }

    private fun initLinkToken() {
        try {
            val intentLinkToken = intent.getStringExtra(INTENT_LINK_TOKEN)
            if (intentLinkToken == null) {
                returnActivityFailed(
                    ErrorCodes.missingLinkToken,
                    "Provide a linkToken in the intent used to launch LinkKit"
                )
                return
            }

            // Any exception from decoding lands in the catch below and is reported as
            // malformedLinkToken.
            linkTokenData = LinkTokenData.fromBase64(intentLinkToken)

            // With no redirect URI in the token, no success path is configured here.
            linkTokenData?.urlData?.redirectUri?.also { redirectUri ->
                kitContext.linkKitWebViewClient.configureLinkRedirectUri(
                    redirectUri
                ) {
                    // Hitting the redirect ends the flow with RESULT_OK and the redirect URI in
                    // the REDIRECT_URI extra.
                    val returnIntent = Intent().apply {
                        putExtra(REDIRECT_URI, redirectUri)
                    }
                    returnActivityExited(Activity.RESULT_OK, returnIntent)
                }
            }

            // Remote logging starts only when both baseUrl and state are present in the token.
            linkTokenData?.baseUrl?.also { baseUrl ->
                linkTokenData?.state?.also { state ->
                    EnodeLog.initialize(baseUrl, state)
                    EnodeLog.i("New LinkKit session initiated -- UserId: ${linkTokenData?.stateData?.userId} -- ClientId: ${linkTokenData?.stateData?.clientId}")
                }
            }
        } catch (exception: Exception) {
            EnodeLog.e("LinkToken was malformed", exception)
            returnActivityFailed(
                ErrorCodes.malformedLinkToken,
                "linkToken was malformed."
            )
        }
    }

    private fun initWebView() {
        // An absent override becomes an empty string, not null.
        kitContext.urlHostOverride =
            intent.getStringExtra(URL_OVERRIDE) ?: ""

        // A token without a link URL passes "" to getSanitizedUrl, and a blank result ends the
        // flow with malformedLinkToken.
        val sanitizedUrl = kitContext.getSanitizedUrl(linkTokenData?.urlData?.linkUrl ?: "")

        if (sanitizedUrl.isBlank()) {
            returnActivityFailed(ErrorCodes.malformedLinkToken, "Malformed linkToken")
            return
        }

        val cookieInstance = CookieManager.getInstance()
        cookieInstance.setAcceptCookie(true)
        // The cookie is set and flushed for the exact URL before the first load, so the initial
        // request can carry it.
        cookieInstance.setCookie(
            sanitizedUrl,
            "enode-sdk=Android-v1.0.0; Secure; HttpOnly; SameSite=Lax; path=/;"
        )
        cookieInstance.flush()

        try {
            val polyfillStream = resources.openRawResource(R.raw.polyfill)
            // The buffer is sized from available(). On any failure no polyfill is configured and
            // the flow continues.
            val polyfillBuffer = ByteArray(polyfillStream.available())
            polyfillStream.use { it.read(polyfillBuffer) }
            val polyfill = String(polyfillBuffer)
            kitContext.linkKitWebViewClient.configurePolyfill(polyfill)
        } catch (exception: Exception) {
            EnodeLog.e("Failed to load built-in polyfill, falling back to server-side polyfill", exception)
        }

        // Load errors reported by the client finish the activity with the given code and message.
        kitContext.linkKitWebViewClient.initWebView(sanitizedUrl) { errorCode, errorMessage ->
            returnActivityFailed(errorCode, errorMessage)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // API 34 and above use overrideActivityTransition, and older versions use
        // overridePendingTransition. Both are called before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        } else {
            overridePendingTransition(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        }

        super.onCreate(savedInstanceState)

        // CookieManager.getInstance throws when no WebView provider is available, so the flow
        // stops before any layout or binding.
        if (runCatching { CookieManager.getInstance() }.isFailure) {
            returnActivityFailed(ErrorCodes.webViewNotInstalled, "No WebView installed")
            return
        }

        setContentView(R.layout.activity_linkkit)

        // The window is made transparent so the slide-in animation does not show an opaque
        // backdrop.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setBackgroundColor(Color.TRANSPARENT)

        // Bind to the local BluetoothService
        Intent(this, BluetoothService::class.java).also { intent ->
            isServiceBound = bindService(intent, connection, BIND_AUTO_CREATE)
        }

        // Any failure here calls finish, but the binding made above still stands and is released
        // in onDestroy.
        initLinkToken()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbound whenever onCreate bound it, even if the service never connected.
        if (isServiceBound) {
            unbindService(connection)
        }
        // Listeners on OAuthWebViewClient are cleared through the companion, not per instance.
        OAuthWebViewClient.removeAllListeners()
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume. Pending log entries are also flushed whenever
        // the activity leaves the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        EnodeLog.flushImmediate()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(BluetoothConstants.ACTION_GATT_DEVICE_DISCONNECTED)
            addAction(BluetoothConstants.ACTION_GATT_CHARACTERISTIC_CHANGED)
        }
    }

    @Keep
    companion object {
        /**
         * These keys are shared with the launching app: INTENT_LINK_TOKEN and URL_OVERRIDE are
         * read from the launch intent, and the others are written into the result intent.
         */
        const val REDIRECT_URI = "redirectUri"

        const val INTENT_LINK_TOKEN = "LinkToken"
        const val URL_OVERRIDE = "URL_OVERRIDE"
        const val ERROR_CODE = "ERROR_CODE"
        const val ERROR_DETAILS = "ERROR_DETAILS"
    }
}
