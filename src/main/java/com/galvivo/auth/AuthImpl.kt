/*
 * Holds the last started activity and logs result callbacks without acting on them.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The first-generation auth module: it only follows the activity lifecycle here.
 */
object AuthImpl {
    var startedActivity: Activity? = null
        private set

    fun onStart(activity: Activity) {
        startedActivity = activity
    }

    fun onStop(activity: Activity) {
        // Compared by identity so that a late onStop from an older activity doesn't clear an
        // activity started after it.
        if (startedActivity === activity) startedActivity = null
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("Auth", "[AuthImpl] onActivityResult requestCode: $requestCode resultCode: $resultCode")
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LoggerImpl.d("Auth", "[AuthImpl] onRequestPermissionsResult requestCode: $requestCode")
    }

    fun memoryReset() {
        LoggerImpl.d("Auth", "[AuthImpl] memoryReset")
        // Drops the reference at once, without waiting for that activity's onStop.
        startedActivity = null
    }
}
