/*
 * Every override first calls the framework's super method and then passes the same arguments, with
 * the activity itself, to HiveSdkLifecycle, so SDK code sees each event only after the platform
 * has handled it. Subclasses that override these methods must call super, or the SDK misses the
 * event.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The activity a game extends: it keeps [recentActivity] and hands each activity callback to HiveSdkLifecycle.
 */
open class HiveActivity : AppCompatActivity() {
    companion object {
        /**
         * Set in onCreate and again in onResume, so it points at the HiveActivity that most
         * recently came to the front; nothing in this class ever sets it back to null.
         */
        var recentActivity: Activity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before HiveSdkLifecycle.onCreate so that SDK code run from that call already finds
        // this activity here.
        recentActivity = this
        HiveSdkLifecycle.onCreate(this, savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        HiveSdkLifecycle.onNewIntent(this, intent)
    }

    override fun onStart() {
        super.onStart()
        HiveSdkLifecycle.onStart(this)
    }

    override fun onRestart() {
        super.onRestart()
        HiveSdkLifecycle.onRestart(this)
    }

    override fun onResume() {
        super.onResume()
        // Set again on each resume so that, when several HiveActivity instances exist, the one
        // last brought forward is the one kept.
        recentActivity = this
        HiveSdkLifecycle.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        HiveSdkLifecycle.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        HiveSdkLifecycle.onStop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        HiveSdkLifecycle.onDestroy(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        HiveSdkLifecycle.onSaveInstanceState(this, outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // HiveSdkLifecycle receives null as its third argument from this override.
        HiveSdkLifecycle.onRestoreInstanceState(this, savedInstanceState, null)
    }

    /**
     * Overridden even though the method is deprecated, so results of activities started for a
     * result still reach HiveSdkLifecycle.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveSdkLifecycle.onActivityResult(this, requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveSdkLifecycle.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        HiveSdkLifecycle.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveSdkLifecycle.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        HiveSdkLifecycle.onWindowFocusChanged(this, hasFocus)
    }
}
