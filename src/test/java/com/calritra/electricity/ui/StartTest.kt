/*
 * Launches the main Activity once and checks everything app start leaves in place. This covers the
 * Koin singletons, the RxJava error handler, the crash-reporting Timber tree, the stored
 * whitelist, the Firebase notification channel, and the first screen and URL in the WebView. It
 * guards the start-up wiring across the app, Koin and the Activity as a whole rather than any one
 * class.
 */
package com.calritra.electricity.ui

import android.app.NotificationManager
import android.content.Context
import com.calritra.electricity.AndroidHost
import com.calritra.electricity.api.ApiDataSource
import com.calritra.electricity.app.MyApp
import com.calritra.electricity.launch
import com.calritra.electricity.loaded
import com.calritra.electricity.services.MyFirebaseService
import com.calritra.electricity.shown
import com.calritra.electricity.stopApp
import com.calritra.electricity.util.SharedPreferencesManager
import com.calritra.electricity.webView
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(AndroidHost::class)
class StartTest {
    @After
    fun tearDown() = stopApp()

    @Test
    fun startShowsTheWebFragmentLoadingTheAppUrl() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch().get()

        // Present in Koin's global context, so lookups by type succeed after start.
        assertNotNull(GlobalContext.get().getOrNull<SharedPreferencesManager>())
        assertNotNull(GlobalContext.get().getOrNull<ApiDataSource>())
        assertNotNull(RxJavaPlugins.getErrorHandler())
        assertTrue(Timber.forest().any { it is MyApp.CrashReportingTree })
        // The default whitelist is written as a JSON array under a versioned key in the session
        // preferences.
        assertEquals("""["app.powerco.example","app.power.example"]""",
            app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("whitelisted_urls_v1", null))
        assertNotNull(app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(MyFirebaseService.DEFAULT_CHANNEL_ID))
        // All three fragments are added at start, but only the WebView one is shown.
        assertEquals(3, activity.supportFragmentManager.fragments.size)
        assertEquals(listOf("WebViewFragment"), activity.shown)
        assertEquals("https://app.powerco.example", activity.loaded)
        // The WebView's user agent ends with the app name and version.
        assertTrue(activity.webView.settings.userAgentString.endsWith(" PowerCo Min Side Android/3.1.3"))
    }
}
