/*
 * Shared helpers for the other tests: building a link token, starting LinkKit with its Bluetooth
 * service bound, draining loopers and reaching the two WebViews. The Scripts shadow records every
 * evaluated script and the page progress, which scripts() and progressTo read. Any test that uses
 * those two helpers must therefore list Scripts in its @Config shadows.
 */
package io.enode.link

import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.ble.BluetoothService
import io.enode.link.util.KitContext
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Starts LinkKit the way the app does and plays the WebView's side of the page. */
object Kit {
    /**
     * Standard Base64, with padding, over the string's UTF-8 bytes.
     */
    fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /** LinkToken: base64 of {linkUrl, redirectUri}; linkUrl ends in base64 of {linkState, apiBaseUrl}. */
    fun token(api: String = "https://127.0.0.1:9", state: String = b64("u%40x@client:tok")): String {
        val session = b64("""{"linkState":"$state","apiBaseUrl":"$api"}""")
        // This portal host is the one LinkKit swaps for an override host, keeping the /s/ path.
        return b64("""{"linkUrl":"https://link.portal.vendor.example/s/$session","redirectUri":"app://done"}""")
    }

    /**
     * A null token or a null override leaves that extra out entirely, which is how the
     * missing-token case is made.
     */
    fun start(token: String? = token(), override: String? = null): ActivityController<LinkKit> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(BluetoothService::class.java)
        // Routes LinkKit's bindService for BluetoothService to this service's binder, so the
        // bridge has a running service behind it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, BluetoothService::class.java), ComponentName(app, BluetoothService::class.java),
            service.onBind(null))
        val intent = Intent(app, LinkKit::class.java)
        token?.let { intent.putExtra(LinkKit.INTENT_LINK_TOKEN, it) }
        override?.let { intent.putExtra(LinkKit.URL_OVERRIDE, it) }
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        val kit = Robolectric.buildActivity(LinkKit::class.java, intent).setup()
        idle()
        return kit
    }

    /**
     * Runs only the tasks already due on the main looper; the clock does not move.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] pass, then idles every looper: main and the SDK's own HandlerThreads. */
    fun idleAll(ms: Long = 0) {
        // Advancing the clock makes delayed work due, such as write retries and scan timeouts.
        // Three passes over every live looper let work hop from one thread to another and still
        // run within this call.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        repeat(3) { ShadowLooper.getAllLoopers().filter { it.thread.isAlive }.forEach { shadowOf(it).idle() } }
    }

    /** Location and Bluetooth switched on, as the SDK checks before every Bluetooth call. */
    fun hardwareOn() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    fun LinkKit.link(): WebView = findViewById(R.id.linkkitWebView)
    fun LinkKit.external(): WebView = findViewById(R.id.externalWebView)
    /**
     * Needs Kit.Scripts to be active for the WebView; otherwise the extracted shadow is not a
     * Scripts.
     */
    fun WebView.scripts() = Shadow.extract<Scripts>(this).list
    /**
     * Stores the value the shadowed getProgress returns, then tells the page's WebChromeClient, as
     * a real load would.
     */
    fun WebView.progressTo(percent: Int) {
        Shadow.extract<Scripts>(this).progress = percent
        shadowOf(this).webChromeClient.onProgressChanged(this, percent)
    }
    /**
     * Reads LinkKit's private kitContext field by reflection.
     */
    fun LinkKit.context() = LinkKit::class.java.getDeclaredField("kitContext")
        .apply { isAccessible = true }.get(this) as KitContext

    /**
     * A main-frame GET with a user gesture, for calling shouldOverrideUrlLoading directly.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Records every script the SDK evaluates in a WebView, not only the last one, and its progress. */
    @Implements(WebView::class)
    class Scripts : ShadowWebView() {
        val list = mutableListOf<String>()
        @set:JvmName("progress")
        var progress = 0
            @Implementation get

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // Calling super keeps ShadowWebView's own record, which tests read through
            // lastEvaluatedJavascriptCallback.
            list += script
            super.evaluateJavascript(script, callback)
        }
    }
}
