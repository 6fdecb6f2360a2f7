// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not available here): a Service
// that cannot be bound, with message and token callbacks for the app to override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing in this stub ever calls these callbacks, while in Firebase incoming messages invoke
 * them.
 */
public class FirebaseMessagingService extends Service {

    /** Called for each incoming message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
