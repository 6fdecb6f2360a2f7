/*
 * Handles two asynchronous results for the activity. The first is the result of an activity
 * launched for LinkKit, which is turned into a callback URL and pushed to activity.urlSubject. The
 * second is a Firebase messaging token task, whose token is saved to preferences only when it
 * differs from the stored one.
 */
package com.calritra.electricity.ui

import android.app.Activity

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import timber.log.Timber

class LinkAndTokenListener(
    private val activity: MainActivity
) : ActivityResultCallback<ActivityResult>, OnCompleteListener<String?> {
    override fun onActivityResult(result: ActivityResult) {
        val callbackUri = activity.callbackUri!!
            .replace("powerapp:/", "https://app.power.example")
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                Timber.tag(activity.logTag).i("LinkKit result: OK")
                activity.urlSubject.onNext(callbackUri)
            }
            Activity.RESULT_CANCELED -> {
                Timber.tag(activity.logTag).i("LinkKit result: CANCELED")
                Timber.tag(activity.logTag)
                    .i("LinkKit reason: " + result.data?.getStringExtra("ERROR_DETAILS"))
                // Error details are appended after a ?, which starts a new query string on the
                // callback URI.
                activity.urlSubject.onNext(
                    "$callbackUri?error=canceled"
                )
            }
            else -> {
                Timber.tag(activity.logTag).i("LinkKit result: ERROR")
                activity.urlSubject.onNext(
                    "$callbackUri?error=technical_error&error_message=Failed to link Enode"
                )
            }
        }
        // Clearing callbackUri means each launch's URI is used only once.
        activity.callbackUri = null
    }

    override fun onComplete(task: Task<String?>) {
        if (task.isSuccessful) {
            // Get Instance ID token
            val token = task.result
            if (token != null) {
                Timber.tag(activity.logTag).i("registerFirebase - token received from fcm: $token")

                // Check if the token has been stored
                val storedToken = activity.preferences.getString(activity.fcmTokenKey, "")
                Timber.tag(activity.logTag).i("registerFirebase - stored token: $storedToken")

                val tokenChanged = storedToken != token

                if (tokenChanged) {
                    Timber.tag(activity.logTag)
                        .i("received and stored tokens differs, put new token in store")
                    activity.preferences.edit().putString(activity.fcmTokenKey, token).apply()
                }
                // Only a successful task with a non-null token returns here. A failed task or a
                // null token falls through to the warning and error logs.
                return
            }
        }
        Timber.w("Failed to get instance ID")
        Timber.e(task.exception)
    }
}
