/*
 * Helpers for the Robolectric tests. launch starts MainActivity as the launcher would and drains
 * the main looper. The MainActivity extensions read the visible fragments and the WebView's client
 * and last URL. toServer points an OkHttp client at a MockWebServer, and stopApp clears state that
 * would leak into the next test.
 */
package com.calritra.electricity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.calritra.electricity.ui.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import timber.log.Timber

/**
 * Launches MainActivity with the launcher intent (or [intent]) on a device without Chrome, or
 * with an enabled Chrome; Chrome's Custom Tabs service is never bound.
 */
fun launch(intent: Intent? = null, chrome: Boolean = false): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // bindService for the Custom Tabs action returns false, so no browser service connects during
    // a test.
    shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    if (chrome) shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.android.chrome"
        applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome"; enabled = true }
    })
    val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() drives the activity through create, start, postCreate, resume and visible; idle()
    // then runs the main-looper tasks that startup posted.
    return Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher).setup().also { idle() }
}

/**
 * Robolectric's paused main looper runs only when idled. This advances its clock by millis and
 * runs every task due by then.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.webView get() = webViewFragment.binding.webView
val MainActivity.client get() = shadowOf(webView).webViewClient
val MainActivity.loaded: String? get() = shadowOf(webView).lastLoadedUrl
val MainActivity.shown get() = supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }

/** Sends every call of the client to [server] on localhost. */
fun OkHttpClient.Builder.toServer(server: MockWebServer) = addInterceptor { chain ->
    val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
    chain.proceed(chain.request().newBuilder().url(url).build())
}.build()

/** Koin, Timber's trees and Rx's error handler outlive Robolectric's Application of each test. */
fun stopApp() {
    stopKoin()
    Timber.uprootAll()
    RxJavaPlugins.reset()
}
