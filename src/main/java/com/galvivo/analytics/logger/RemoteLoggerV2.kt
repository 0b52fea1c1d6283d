/*
 * Lifecycle hooks that only write a debug line: the new intent's data string, which may be null,
 * or the resumed activity's local class name.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.content.Intent

object RemoteLoggerV2 {
    fun onNewIntent(activity: Activity, intent: Intent?) {
        LoggerImpl.d("RemoteLoggerV2", "onNewIntent: ${intent?.dataString}")
    }

    fun onResume(activity: Activity) {
        LoggerImpl.d("RemoteLoggerV2", "onResume: ${activity.localClassName}")
    }
}
