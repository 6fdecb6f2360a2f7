/*
 * Tests MyFirebaseService under AndroidHost. A received push must post a notification whose tap
 * opens MainActivity on the notifications page. A new token must be stored in the "session"
 * preferences and sent to the API only once a customer is known. newToken registers a Koin
 * OkHttpClient redirected to the MockWebServer before it creates the service, and tearDown stops
 * the server and clears the process-wide state.
 */
package com.calritra.electricity.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.client
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.stopApp
import com.calritra.electricity.toServer
import com.calritra.electricity.ui.MainActivity
import com.calritra.electricity.webView
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import min.ge.energi.R
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidHost::class)
class MyFirebaseServiceTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own server and reads the
     * preferences of that test's Application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val session = app.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val server = MockWebServer()

    private fun newToken(token: String) {
        loadKoinModules(module { single { OkHttpClient.Builder().toServer(server) } })
        Robolectric.setupService(MyFirebaseService::class.java).onNewToken(token)
    }

    @After
    fun tearDown() {
        server.shutdown()
        stopApp()
    }

    @Test
    fun aPushMessageIsShownAndItsTapOpensTheNotificationsPage() {
        // The gcm.n. keys carry the notification title and body in an FCM payload, which
        // RemoteMessage exposes as its notification; notificationId is an ordinary data entry.
        val data = Bundle().apply {
            putString("gcm.n.title", "Strømpris")
            putString("gcm.n.body", "Ny faktura")
            putString("notificationId", "7")
        }
        Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(RemoteMessage(data))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Strømpris", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ny faktura", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MyFirebaseService.DEFAULT_CHANNEL_ID, n.channelId)
        assertEquals(R.drawable.ic_minge_icon, n.smallIcon.resId)
        // The saved intent is what a tap would send, and launching the activity with it checks the
        // whole path from notification to page.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        val a = launch(tap).get()
        assertEquals("https://app.powerco.example/pushnotifications/new", a.loaded)
        // Finishing that page must store the id in sessionStorage through JavaScript and then load
        // the notifications list.
        a.client.onPageFinished(a.webView, a.loaded)
        assertEquals("javascript:sessionStorage.setItem(\"pushNotification\",JSON.stringify({\"notificationId\":\"7\"}));",
            shadowOf(a.webView).lastEvaluatedJavascript)
        assertEquals("https://app.powerco.example/pushnotifications", a.loaded)
    }

    @Test
    fun startedFromANotificationTheLoginButtonStillLoadsTheApp() {
        val a = launch(Intent(app, MainActivity::class.java).putExtra("notificationId", "7")).get()
        // The notificationId extra alone must not change what the login button loads.
        a.onLoginButtonClicked()
        assertEquals("https://app.powerco.example", a.loaded)
    }

    @Test
    fun aNewTokenIsStoredAndRegisteredForTheCustomer() {
        // One stubbed response per expected call. The customerId and web token are stored first,
        // and the web token reappears in the second request's body.
        repeat(2) { server.enqueue(MockResponse().setBody("{}")) }
        session.edit().putLong("customerId", 42).putString("web_token_key_v2", "web").commit()
        newToken("tok")
        assertEquals("tok", session.getString("fbToken", null))
        // takeRequest waits up to five seconds; a call that has not arrived by then yields null
        // and fails here through !!.
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/push-device-token", first.path)
        assertEquals("""{"customerId":42,"deviceType":"GOOGLE"}""", first.body.readUtf8())
        val second = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/registerPushId?=", second.path)
        assertEquals("""{"customerId":42,"pushId":"tok","token":"web"}""", second.body.readUtf8())
    }

    @Test
    fun withoutACustomerNothingIsSentAndAFailingCallIsSwallowed() {
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        // With no customerId stored, this first token sends nothing. After customerId 42 is
        // stored, only the device-token call arrives and gets a 500. No other request follows
        // within a second, and onNewToken still returns normally.
        newToken("tok")
        session.edit().putLong("customerId", 42).commit()
        newToken("tok")
        assertEquals("/api/push-device-token", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
    }
}
