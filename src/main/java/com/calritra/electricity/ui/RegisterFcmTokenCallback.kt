/*
 * An OkHttp callback for an asynchronous token request; it only logs, using the activity's tag.
 */
package com.calritra.electricity.ui

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import timber.log.Timber

internal class RegisterFcmTokenCallback(
    private val activity: MainActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Timber.tag(activity.logTag).d(e, "Exception when calling httpClient")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            // use closes the response before the exception propagates.
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            Timber.tag(activity.logTag).i("registerFcmToken - httpClient.newCall - onResponse")
        }
    }
}
