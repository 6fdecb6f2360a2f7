/*
 * Defines an RxJava Action that writes the token given at construction to the Timber debug log
 * each time it runs.
 */
package com.calritra.electricity.usecase

import io.reactivex.functions.Action
import timber.log.Timber

/**
 * Logs the currently registered FCM token.
 */
class FcmTokenLogAction(private val pushNotificationToken: String) : Action {
    override fun run() {
        Timber.d("Currently registered FCM token: $pushNotificationToken")
    }
}
