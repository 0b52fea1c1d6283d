/*
 * Declares every activity callback an SDK module must handle, each taking the activity first,
 * followed by the arguments of the matching Android callback. The class is abstract with no
 * default bodies, so a subclass has to override all fifteen methods, even the ones it does not
 * use.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/**
 * The activity callbacks an SDK module receives from the app's activity.
 */
abstract class OnActivityLifecycle {
    abstract fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    abstract fun onNewIntent(activity: Activity, intent: Intent?)
    abstract fun onStart(activity: Activity)
    abstract fun onRestart(activity: Activity)
    abstract fun onResume(activity: Activity)
    abstract fun onPause(activity: Activity)
    abstract fun onStop(activity: Activity)
    abstract fun onDestroy(activity: Activity)
    abstract fun onSaveInstanceState(activity: Activity, outState: Bundle)
    abstract fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?)
    abstract fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    /**
     * As in the activity's own callback, grantResults[i] is the outcome for permissions[i], and
     * the two arrays have the same length.
     */
    abstract fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    abstract fun onConfigurationChanged(activity: Activity, newConfig: Configuration)
    abstract fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration)
    abstract fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean)
}
