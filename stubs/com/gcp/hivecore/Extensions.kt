// Stands in for the maker's core library helpers on JSONObject and Activity.
package com.gcp.hivecore

import android.app.Activity
import android.content.Intent
import org.json.JSONObject

fun JSONObject.put(vararg pairs: Pair<String, Any?>): JSONObject = apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

/** Puts the common client info: app id, platform, sdk version and the time in seconds. */
fun JSONObject.putCI(): JSONObject = put(
    HiveKeys.KEY_appid to Configuration.appId,
    HiveKeys.KEY_os to Platform.platform,
    HiveKeys.KEY_sdk_version to Configuration.sdkVersion,
    HiveKeys.KEY_timestamp to System.currentTimeMillis() / 1000
)

inline fun Activity.startActivityCatching(intent: Intent, onFailure: (Exception) -> Unit) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        onFailure(e)
    }
}
