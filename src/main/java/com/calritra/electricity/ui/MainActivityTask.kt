/*
 * A Runnable whose mode picks one of two jobs on the activity. Mode 0 runs after loading has
 * finished. It posts a stored FCM token to the push-registration endpoint if one exists and
 * isTokenRegistered is false, asks for notification permission on Android 13 and later, and clears
 * splashScheduled. Any other mode switches the app state to SPLASH, but only if shouldShowSplash
 * is still true when it runs.
 */
package com.calritra.electricity.ui

import android.Manifest
import android.os.Build

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import timber.log.Timber

class MainActivityTask(
    private val activity: MainActivity,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                Timber.tag(activity.logTag).i("finished all loading")

                val token = activity.preferences.getString(activity.fcmTokenKey, "")
                // Sends the stored FCM token only when one exists and isTokenRegistered is still false.
                if (!token.isNullOrEmpty() && !activity.isTokenRegistered) {
                    Timber.tag(activity.logTag)
                        .i("registerFcmToken - a stored token exist, and isRegistered is false. Need to send token to communications api for save/update")
                    // The token travels in the URL path, and the JSON body only names the device
                    // type.
                    val url = "https://app.power.example/api/push/register/$token"
                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val request = Request.Builder()
                        .url(url)
                        .post("{\"deviceType\":\"GOOGLE\"}".toRequestBody(mediaType))
                        .header("Content-Type", "application/json")
                        .header("X-CSRF-TOKEN", "1")
                        .header("Accept", "application/json")
                        .build()
                    activity.httpClient.newCall(request).enqueue(RegisterFcmTokenCallback(activity))
                    // The flag is set as soon as the call is queued, before any response, so later
                    // runs skip the request even if it fails, unless something else resets the
                    // flag.
                    activity.isTokenRegistered = true
                }

                // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), and it is requested on
                // every mode-0 run.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    activity.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)

                activity.splashScheduled = false
            }
            else -> {
                // shouldShowSplash is read when the task runs, so clearing it after scheduling
                // stops the splash from showing.
                if (activity.shouldShowSplash) {
                    activity.appStateViewModel.state.value = AppState.SPLASH
                    Timber.tag(activity.logTag).i("onPageStarted delayed splash screen executed")
                }
            }
        }
    }
}
