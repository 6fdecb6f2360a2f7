/*
 * Handles Firebase Cloud Messaging events. Each incoming message becomes a notification that opens
 * MainActivity with the message data as extras. Each new token is stored and, when a customer id
 * is known, registered with the backend. Koin injects PushNotificationUseCase, whose repositories
 * and API data source supply the preferences and the service used here. Registration chains two
 * network calls: the device-type call first, then the token call with the stored web token.
 */
package com.calritra.electricity.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.calritra.electricity.models.FirebaseRegistrationBody
import com.calritra.electricity.models.FirebaseRegistrationBody2
import com.calritra.electricity.repository.AuthenticationRepository
import com.calritra.electricity.repository.CustomerRepository
import com.calritra.electricity.repository.NotificationRepository
import com.calritra.electricity.ui.MainActivity
import com.calritra.electricity.usecase.FcmTokenLogAction
import com.calritra.electricity.usecase.PushNotificationUseCase
import com.calritra.electricity.util.subscribeOnScheduler
import min.ge.energi.R
import org.koin.android.ext.android.inject
import timber.log.Timber

class MyFirebaseService : FirebaseMessagingService() {
    companion object {
        /**
         * The channel that push notifications are posted to; MainActivity creates it at start.
         */
        const val DEFAULT_CHANNEL_ID = "ge_communications_push"
    }


    /**
     * With a fixed id, each new message replaces the previous notification instead of adding
     * another.
     */
    private val notificationId = 999

    /**
     * Builder priority takes effect on devices without channels, where channel importance does not
     * apply.
     */
    private val notificationPriority = NotificationCompat.PRIORITY_HIGH

    private val pushNotificationUseCase: PushNotificationUseCase by inject()

    override fun onMessageReceived(message: RemoteMessage) {
        Timber.tag("GEAPP").d("FirebaseMessagingService - onNotification")
        Timber.tag("GEAPP").d(message.data.toString())

        //create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                DEFAULT_CHANNEL_ID,
                "ge_communications_push",
                NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java)
        // A custom action marks the launch as coming from a push message.
        intent.action = "com.calritra.electricity.ACTION_PUSH_MESSAGE"


        //get notification title and body
        val title = message.notification?.title
        val content = message.notification?.body

        // Every data entry is copied as a String extra, so MainActivity receives the whole
        // payload.
        message.data.forEach { (key, value) ->
            intent.putExtra(key, value)
        }

        // With request code 0 and FLAG_CANCEL_CURRENT, each message cancels the previous
        // PendingIntent, so only the latest extras are delivered. FLAG_IMMUTABLE is required when
        // targeting API 31 or higher.
        val pendingIntent = PendingIntent.getActivity(this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)

        // With the intent configured, create the notification
        val builder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_minge_icon)
            .setContentTitle(title)
            .setContentText(content)
            .setPriority(notificationPriority)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            notify(notificationId, builder.build())
        }

    }

    override fun onNewToken(token: String) {
        // The token is saved before the customer check, so it is kept even when no customer is
        // known yet.
        pushNotificationUseCase.notificationRepository.sharedPreferencesManager.sharedPreferences.edit()
            .putString(NotificationRepository.PREF_KEY_FB_TOKEN, token)
            .apply()

        // Long.MIN_VALUE is the sentinel meaning no customer id has been stored.
        val customerId = pushNotificationUseCase.customerRepository.sharedPreferencesManager.sharedPreferences
            .getLong(CustomerRepository.PREF_KEY_CUSTOMER_ID, Long.MIN_VALUE)

        // the token is only registered for a known customer
        if (customerId != Long.MIN_VALUE) {
            val apiService = pushNotificationUseCase.apiDataSource.apiService
            // The andThen argument is built right away, so the web token is read now, but the
            // second call is subscribed only after the first completes. If the first call fails,
            // the token call never runs.
            apiService.registerFirebaseMessaging2(FirebaseRegistrationBody2(customerId))
                .subscribeOnScheduler()
                .ignoreElement()
                .andThen(
                    apiService.registerFirebaseMessaging(
                        FirebaseRegistrationBody(
                            customerId,
                            token,
                            pushNotificationUseCase.authenticationRepository.sharedPreferencesManager.sharedPreferences
                                .getString(AuthenticationRepository.PREF_KEY_WEB_TOKEN, null) ?: ""
                        )
                    )
                        .subscribeOnScheduler()
                        .ignoreElement()
                )
                .doOnComplete(FcmTokenLogAction(token))
                .onErrorComplete()
                .subscribe()
        }
    }
}
