package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

object Util {
    /** The activity's orientation, or the device's when there is no activity. */
    fun isPortrait(activity: Activity?): Boolean =
        (activity?.resources ?: Resources.getSystem()).configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * Keeps an app's sticky immersive mode: the flags it had while its bars were hidden are set again when
     * something (e.g. a popup) brings the bars back.
     */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        view ?: return
        val hideFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        var immersive = 0
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and hideFlags != 0) immersive = view.systemUiVisibility
            else if (immersive and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0) view.systemUiVisibility = immersive
        }
    }
}
