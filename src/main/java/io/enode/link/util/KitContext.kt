/*
 * Connects an activity to its web views, Bluetooth service and runtime permission requests.
 * Permission requests share one queue: the first caller launches the system dialog, later callers
 * only join the queue, and the single result goes to every queued callback before the queue is
 * cleared. External pages open in a second web view whose layout slides in over the main one and
 * is wiped when hidden. The permission launcher is registered during construction, so an instance
 * must be created before the activity reaches the started state.
 */
package io.enode.link.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.transition.SidePropagation
import androidx.transition.Slide
import androidx.transition.TransitionManager
import io.enode.link.R
import io.enode.link.ble.BluetoothService
import io.enode.link.ui.ExternalWebViewClient
import io.enode.link.ui.LinkKitWebViewClient
import io.enode.link.ui.OAuthWebViewClient
import java.util.concurrent.ConcurrentLinkedQueue

class KitContext(val activity: AppCompatActivity) {

    companion object {
        private const val LOG_PREFIX = "[KitContext]"
        private const val URL_HOST_REGEX = "/([a-z0-9]*)(\\.portal\\.vendor\\.example)/gm"
    }

    /**
     * One caller waiting for the shared permission result; the callback receives true only if
     * every requested permission was granted.
     */
    @Keep
    data class PermissionQueueJob(
        val callback: (Boolean) -> Unit
    )

    /**
     * Stays null until assigned from outside; getBLEService throws while it is null.
     */
    var bluetoothService: BluetoothService? = null
    /**
     * A null or blank value turns off host rewriting in shouldOverrideUrlHost and getSanitizedUrl.
     */
    var urlHostOverride: String? = null
    var isDisplayingExternalContent: Boolean = false
        private set
    /**
     * True from the launch of the permission dialog until its result arrives; it is read and
     * written only under the same lock as the queue.
     */
    private var permissionCheckInProgress = false
    private val permissionQueue = ConcurrentLinkedQueue<PermissionQueueJob>()

    internal val linkKitWebViewClient = LinkKitWebViewClient(this)
    internal val oauthWebViewClient = OAuthWebViewClient(this)
    private val externalWebViewClient by lazy { ExternalWebViewClient(this) }

    /**
     * These views are looked up on first access, so that access must come after the activity's
     * layout holding these ids is in place.
     */
    val rootLayout by lazy { activity.findViewById<ConstraintLayout>(R.id.rootLayout) }
    val linkKitWebView by lazy { activity.findViewById<WebView>(R.id.linkkitWebView) }
    val externalWebView by lazy { activity.findViewById<WebView>(R.id.externalWebView) }
    private val externalContentLayout by lazy { activity.findViewById<ConstraintLayout>(R.id.externalContentLayout) }
    val toolbarTextView by lazy { activity.findViewById<TextView>(R.id.linkkitToolbarTitle) }
    private val toolbarCloseBtn by lazy { activity.findViewById<ImageView>(R.id.linkkitClose) }

    // Permission Callback
    private val permissionsResultLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val denied = permissions.filter { !it.value }
        // An empty result map, as when the request is cancelled, grants nothing.
        val allPermissionsGranted = permissions.isNotEmpty() && denied.isEmpty()

        if (denied.isNotEmpty()) {
            denied.forEach { permission ->
                EnodeLog.e("$LOG_PREFIX Required permission was not granted: '${permission.key}'")
            }
        }
        // Locks the same KitContext as requestPermissions, so no callback can join the queue
        // between delivering the result and clearing it; callbacks run while the lock is held.
        synchronized(this) {
            permissionQueue.forEach {
                it.callback(allPermissionsGranted)
            }
            permissionQueue.clear()
            permissionCheckInProgress = false
        }
    }

    /**
     * Checks location before Bluetooth and throws on the first one that is off, using the message
     * as an error key.
     */
    fun checkBLEHardwareState() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Location counts as on if either the GPS or the network provider is on; a missing
        // location manager counts as off.
        val isLocationEnabled = locationManager?.let {
            it.isProviderEnabled(LocationManager.GPS_PROVIDER) || it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } ?: false
        EnodeLog.i("$LOG_PREFIX Location services enabled: $isLocationEnabled")

        if (!isLocationEnabled) {
            throw Exception("error_location_unavailable")
        }

        val bluetoothManager = ContextCompat.getSystemService(activity, BluetoothManager::class.java)
        val isBluetoothEnabled = bluetoothManager?.adapter?.isEnabled ?: false
        EnodeLog.i("$LOG_PREFIX Bluetooth enabled: $isBluetoothEnabled")

        if (!isBluetoothEnabled) {
            throw Exception("error_bluetooth_unavailable")
        }
    }

    @Throws(Exception::class)
    fun getBLEService(): BluetoothService {
        return this.bluetoothService ?: throw Exception("Bluetooth Service not initialized")
    }

    fun getSanitizedUrl(originalUrl: String): String {
        var sanitizedUrl = originalUrl
        try {
            if (shouldOverrideUrlHost(originalUrl)) {
                val hostOfUrl = Uri.parse(originalUrl).host ?: ""
                sanitizedUrl = originalUrl.replace(hostOfUrl, urlHostOverride ?: "")
            }
        } catch (_: Exception) {}

        return sanitizedUrl
    }

    /**
     * JavaScript is off for external pages, and the close button hides the layout again, which
     * also wipes the page.
     */
    fun loadExternalUrl(url: String) {
        activity.runOnUiThread {
            externalWebView.webViewClient = externalWebViewClient
            externalWebView.settings.javaScriptEnabled = false
            externalWebView.loadUrl(url)
            this.setExternalWebViewEnabled(true) {
                this.setExternalWebViewEnabled(false)
            }
        }
    }

    fun requestPermissions(callback: (Boolean) -> Unit) {
        // From Android 12, Bluetooth access is split into the scan and connect permissions, so
        // each branch asks for a different set.
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Example: two calls before the dialog returns give one dialog, and both callbacks get the
        // same boolean.
        synchronized(this) {
            permissionQueue.add(PermissionQueueJob(callback))
            if (!permissionCheckInProgress) {
                permissionCheckInProgress = true
                permissionsResultLauncher.launch(requiredPermissions)
            }
        }
    }
    /**
     * Handles the visibility of the external webview layout as well as showing a button for back navigation
     * Pass in the enable parameter the same as the base visibility of the layout. Changing it
     * when called to update the UI.
     */
    fun setExternalWebViewEnabled(enable: Boolean, onCloseBtnClick: ((View) -> Unit)? = null) {
        // Wiping before hiding means that the next external page opens with no history, cache,
        // form data or leftover content.
        if (!enable) {
            // Clear external webview
            externalWebView.stopLoading()
            externalWebView.clearCache(true)
            externalWebView.clearHistory()
            externalWebView.clearFormData()
            externalWebView.loadUrl("about:blank")
        }

        val visibility = if (enable) View.VISIBLE else View.GONE
        // The close listener is set only when showing; hiding passes null, which removes the
        // listener.
        val closeClickCallback = if (enable) onCloseBtnClick else null
        val transition = Slide().apply {
            slideEdge = Gravity.BOTTOM
            propagation = SidePropagation().apply {
                setSide(Gravity.BOTTOM)
            }
            duration = 250
        }
        transition.addTarget(externalContentLayout)
        // Any failure to start the slide animation is ignored, so the visibility change below
        // still happens.
        try {
            TransitionManager.beginDelayedTransition(externalContentLayout.parent as ViewGroup, transition)
        } catch (_: Throwable) {}
        externalContentLayout.visibility = visibility
        toolbarCloseBtn.setOnClickListener(closeClickCallback?.let { callback ->
            View.OnClickListener { view: View ->
                callback(view)
            }
        })

        isDisplayingExternalContent = enable
    }

    /**
     * Returns true only if the override is non-blank, the parsed host is non-blank, and the URL
     * contains the pattern anywhere in its text. Because the prefix group can be empty, any
     * ".portal.vendor.example" substring matches, even one in the path.
     */
    fun shouldOverrideUrlHost(url: String): Boolean {
        var shouldOverrideUrlHost = false
        val hostOverride = this.urlHostOverride
        try {
            if (!hostOverride.isNullOrBlank()) {
                val regex = Regex("([a-z0-9]*)(\\.portal\\.vendor\\.example)")
                val urlMatchesRegex = regex.containsMatchIn(url)
                val host = Uri.parse(url).host
                Log.e("", "Host: $host - hostOverride == $hostOverride - match == $urlMatchesRegex")
                if (!host.isNullOrBlank() && !hostOverride.isBlank() && urlMatchesRegex) {
                    shouldOverrideUrlHost = true
                }
            }
        } catch (_: Exception) {}

        return shouldOverrideUrlHost
    }
}
