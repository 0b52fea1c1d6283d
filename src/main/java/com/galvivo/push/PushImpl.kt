/*
 * foregroundActivity follows resume and is cleared on pause or destroy only when the same instance
 * reports it.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

/**
 * Push module state: the account it was initialized with, signed in or not, the foreground activity.
 */
object PushImpl {
    private const val TAG = "Push"

    var account: HiveLifecycle.HiveAccount? = null
        private set
    var isLoggedIn = false
        private set
    var foregroundActivity: Activity? = null
        private set

    fun initialize(activity: Activity?, account: HiveLifecycle.HiveAccount?) {
        LoggerImpl.d(TAG, "[PushImpl] initialize did: ${account?.did}")
        // A null activity keeps the current foreground one, but account is replaced even with
        // null.
        activity?.let { foregroundActivity = it }
        this.account = account
    }

    fun onLogin() {
        isLoggedIn = true
    }

    fun onLogout() {
        isLoggedIn = false
    }

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    fun onNewIntent(activity: Activity, intent: Intent?) {}

    fun onStart(activity: Activity) {}

    fun onResume(activity: Activity) {
        foregroundActivity = activity
    }

    fun onPause(activity: Activity) {
        // Identity check: a late pause from an older activity, arriving after a newer one resumed,
        // must not clear the newer one.
        if (foregroundActivity === activity) foregroundActivity = null
    }

    fun onStop(activity: Activity) {}

    fun onDestroy(activity: Activity) {
        if (foregroundActivity === activity) foregroundActivity = null
    }
}
