/*
 * Drives the main Activity's WebView download listener under Robolectric and checks three things:
 * the DownloadManager request it queues, the toast it shows, and how the completion broadcast
 * opens the saved file. Helpers stand in for the system. storage() points external storage and the
 * public Downloads folder at one temp directory, complete() delivers a completion broadcast to the
 * receiver the app registered, and answer() replays a permission result. The second test forces
 * SDK_INT to Q so the legacy write-permission path runs, and it restores the real level in finally
 * so later tests are unaffected.
 */
package com.calritra.electricity.ui

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Pair
import android.webkit.CookieManager
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.launch
import com.calritra.electricity.stopApp
import com.calritra.electricity.webView
import min.ge.energi.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidHost::class)
class DownloadTest {
    /**
     * The Robolectric application, whose shadow holds both the registered receivers and the queue
     * of started activities that the tests read.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Delivers the broadcast as a device does, with the registering Activity as Context (Robolectric passes its base). */
    private fun MainActivity.complete(id: Long) = shadowOf(app).registeredReceivers
        .single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }.broadcastReceiver
        .onReceive(this, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

    /** Answers the last permission request as the system does, through the Activity's result dispatch. */
    private fun MainActivity.answer(result: Int) = shadowOf(this).lastRequestedPermission.let {
        // Routing through dispatchActivityResult with this key makes the result reach the
        // Activity's own permission callback, carrying the permissions that were asked for and a
        // single result code.
        shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", it.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, it.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }

    /**
     * Each test launches its own app, and stopApp tears it down so no receiver, cookie or state
     * carries over.
     */
    @After
    fun tearDown() = stopApp()

    /** As on a device, the public Downloads folder lies inside external storage. */
    private fun storage() = RuntimeEnvironment.getTempDirectory().create("storage").let {
        // Both directories point at the same folder, so a file saved under public Downloads lies
        // under external storage and maps to the external/Download content path asserted later.
        ShadowEnvironment.setExternalStorageDirectory(it)
        ShadowEnvironment.setExternalStoragePublicDirectory(it)
    }

    @Test
    fun aDownloadIsSavedAndOpenedWhenComplete() {
        storage()
        // Captures a single Activity that every step below acts on.
        val a = launch().get()
        val url = "https://app.powerco.example/api/invoices/1"
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The file name comes from the Content-Disposition argument, and the cookie for this URL
        // was set just above.
        shadowOf(a.webView).downloadListener.onDownloadStart(url, "agent", "attachment; filename=faktura.pdf", "application/pdf", 100)
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(
            shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(a.downloadId))
        // Order matters: the cookie read for the URL comes first, then the User-Agent passed to
        // the listener.
        assertEquals(listOf(Pair("cookie", "session=abc"), Pair("User-Agent", "agent")), request.requestHeaders)
        assertEquals("faktura.pdf", request.title)
        // Only the suffix is checked, because the temp directory prefix changes from run to run.
        assertTrue(request.destination.path!!.endsWith("/Download/faktura.pdf"))
        assertEquals(app.getString(R.string.download_file), ShadowToast.getTextOfLatestToast())

        // Until the shadow request reports success, the completion path has nothing finished to
        // open.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // A completion for some other download ID must be ignored, so no activity starts.
        a.complete(a.downloadId + 1)
        assertNull(shadowOf(app).nextStartedActivity)
        // The matching ID opens the file with ACTION_VIEW through the FileProvider content URI.
        a.complete(a.downloadId)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://min.ge.energi.fileprovider/external/Download/faktura.pdf", open.data.toString())
        // With checkActivities on, startActivity fails when nothing resolves the intent, so the
        // third completion ends in the open-failed toast.
        shadowOf(app).checkActivities(true)
        a.complete(a.downloadId)
        assertEquals(app.getString(R.string.download_open_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun belowAndroid11TheDownloadWaitsForTheStoragePermission() {
        storage()
        val a = launch().get()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val sdk = Build.VERSION.SDK_INT
        // Below Android 11 the download must first obtain WRITE_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val start = { shadowOf(a.webView).downloadListener.onDownloadStart("https://app.powerco.example/api/invoices/1",
                "agent", "attachment; filename=faktura.pdf", "application/pdf", 100) }
            start()
            // The first start only asks for the single storage permission.
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
            // A denial shows the generic download error toast.
            a.answer(PackageManager.PERMISSION_DENIED)
            assertEquals(app.getString(R.string.download_error_message), ShadowToast.getTextOfLatestToast())
            start()
            // A second start while the permission is still missing queues nothing either.
            assertEquals(0, downloads.requestCount)
            // The shadow app must hold the grant before the result arrives, or the re-check would
            // still fail.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            a.answer(PackageManager.PERMISSION_GRANTED)
        } finally {
            // Runs even when an assertion fails, so other tests keep the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The grant lets exactly one download through, even though start ran twice.
        assertEquals(1, downloads.requestCount)
    }
}
