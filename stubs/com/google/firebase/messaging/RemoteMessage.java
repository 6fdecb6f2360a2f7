// Stand-in for Firebase Cloud Messaging's RemoteMessage (not available here): splits a message
// Bundle into its notification part ("gcm.n.title", "gcm.n.body") and its data pairs.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    /**
     * String entries whose keys start with neither "gcm." nor "google." become data;
     * the notification is null when the Bundle has neither a title nor a body.
     */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            String value = stringValue(bundle, key);
            // Keys such as from, message_type and collapse_key stay in the data here, while
            // Firebase's getData drops them too.
            if (value != null && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                map.put(key, value);
            }
        }
        data = Collections.unmodifiableMap(map);

        String title = stringValue(bundle, "gcm.n.title");
        String body = stringValue(bundle, "gcm.n.body");
        notification = (title == null && body == null) ? null : new Notification(title, body);
    }

    @SuppressWarnings("deprecation")
    private static String stringValue(Bundle bundle, String key) {
        Object value = bundle.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
