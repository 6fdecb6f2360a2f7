/*
 * Checks how the main Activity stores the Firebase messaging token and posts it to the server
 * after an app page finishes loading. Tests point the Activity's OkHttp client at a MockWebServer
 * through toServer, fire onPageFinished on its WebView client, then advance the looper with idle
 * so delayed work runs. awaitCalls waits for queued HTTP callbacks before the asserts.
 * LinkAndTokenListener is also fed finished tasks directly to see which outcomes replace the
 * stored token.
 */
package com.calritra.electricity.ui

import android.Manifest
import android.content.Context
import android.webkit.CookieManager
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.client
import com.calritra.electricity.idle
import com.calritra.electricity.launch
import com.calritra.electricity.stopApp
import com.calritra.electricity.toServer
import com.calritra.electricity.webView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidHost::class)
class FcmTokenTest {
    private val server = MockWebServer()

    /**
     * Finishes the app root page, then advances the looper two seconds so work the page scheduled
     * with a delay can run.
     */
    private fun MainActivity.finishAppPage() {
        client.onPageFinished(webView, "https://app.powerco.example/")
        idle(2_000)
    }

    /**
     * Shutting the dispatcher's executor blocks any further calls, so this is used only after the
     * last page event of a test.
     */
    private fun MainActivity.awaitCalls() = httpClient.dispatcher.executorService.run {
        shutdown()
        awaitTermination(5, TimeUnit.SECONDS)
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopApp()
    }

    @Test
    fun theTokenIsKeptAndPostedWithTheWebViewCookies() {
        server.enqueue(MockResponse().setBody("{}"))
        val a = launch().get()
        // Reading result directly works because launch has already completed the token task.
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, a.preferences.getString(a.fcmTokenKey, null))
        // The cookie is set for the mock server's own URL, since the post goes there and picks up
        // cookies for that address.
        CookieManager.getInstance().setCookie(server.url("/").toString(), "session=abc")
        a.httpClient = a.httpClient.newBuilder().toServer(server)
        a.finishAppPage()
        // Waits up to five seconds; the !! fails the test if no post arrived.
        val post = server.takeRequest(5, TimeUnit.SECONDS)!!
        // The token travels in the path, and the body names only the device type.
        assertEquals("/api/push/register/$token", post.path)
        assertEquals("session=abc", post.getHeader("Cookie"))
        assertEquals("""{"deviceType":"GOOGLE"}""", post.body.readUtf8())
        a.awaitCalls()
        // Proves the response callback ran, not just that the request was sent.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics")
            .any { it.msg == "registerFcmToken - httpClient.newCall - onResponse" })
        // After registering, the Activity asks for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun aDifferentTokenReplacesTheStoredOneAndAFailedTaskKeepsIt() {
        // Seeds a stored token of "old" before launch, so the launch has something to overwrite.
        RuntimeEnvironment.getApplication().getSharedPreferences("fcmtokenstore", Context.MODE_PRIVATE)
            .edit().putString("fcmtoken", "old").commit()
        val a = launch().get()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, a.preferences.getString(a.fcmTokenKey, null))
        // Neither a failed task nor a null result may overwrite the token already kept.
        LinkAndTokenListener(a).onComplete(Tasks.forException(IOException("offline")))
        LinkAndTokenListener(a).onComplete(Tasks.forResult(null))
        assertEquals(token, a.preferences.getString(a.fcmTokenKey, null))
    }

    @Test
    fun theTokenIsPostedOnceAndNotWithoutOne() {
        // Two responses are queued so that a duplicate post would be served and counted rather
        // than hang.
        repeat(2) { server.enqueue(MockResponse()) }
        val a = launch().get()
        a.httpClient = a.httpClient.newBuilder().toServer(server)
        val token = a.preferences.getString(a.fcmTokenKey, null)
        // With no stored token, the first finished page has nothing to post.
        a.preferences.edit().remove(a.fcmTokenKey).commit()
        a.finishAppPage()
        a.preferences.edit().putString(a.fcmTokenKey, token).commit()
        // Once the token is back, the next two finished pages together post it only once.
        a.finishAppPage()
        a.finishAppPage()
        a.awaitCalls()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aPageStartedBeforeTheTaskRanLetsTheNextFinishedPagePostTheToken() {
        server.enqueue(MockResponse())
        val a = launch().get()
        a.httpClient = a.httpClient.newBuilder().toServer(server)
        // The first page's delayed post has not run after 800 ms when the next page starts and
        // finishes; after two more seconds exactly one post has gone out.
        a.client.onPageFinished(a.webView, "https://app.powerco.example/")
        idle(800)
        a.client.onPageStarted(a.webView, "https://app.powerco.example/oversikt", null)
        a.client.onPageFinished(a.webView, "https://app.powerco.example/oversikt")
        idle(2_000)
        a.awaitCalls()
        assertEquals(1, server.requestCount)
    }
}
