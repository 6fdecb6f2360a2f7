package com.calritra.electricity.util

import android.os.Bundle
import org.json.JSONObject
import java.util.HashMap

/**
 * Serialize a Bundle into a JSON string.
 */
class PushNotificationSerializer {
    companion object {
        /**
         * A null Bundle yields "{}".
         */
        fun bundleToJson(extras: Bundle?): String {
            val map = HashMap<String, String?>()

            // Put all keys into our HashMap
            if (extras != null) {
                // Extras that are not strings come back from getString as null.
                extras.keySet().forEach { key -> map[key] = extras.getString(key) }
            }

            return JSONObject(map).toString()
        }
    }
}
