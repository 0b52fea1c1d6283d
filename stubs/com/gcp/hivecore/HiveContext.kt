// Stands in for the maker's core library context holder: the app context (and its resource configuration).
package com.gcp.hivecore

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration as AndroidConfiguration

@SuppressLint("StaticFieldLeak")
object HiveContext {
    private var context: Context? = null
    private var resourceContext: Context? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
        resourceContext = null
    }

    /** The context set last, or the running application when none was set or the application changed. */
    fun getResourceContext(): Context {
        val app = currentApplication()
        if (app != null && app !== context) setContext(app)
        return resourceContext ?: context ?: throw IllegalStateException("no context")
    }

    fun updateOrientation(orientation: Int) {
        val base = context ?: return
        val config = AndroidConfiguration(base.resources.configuration).apply { this.orientation = orientation }
        resourceContext = base.createConfigurationContext(config)
    }

    @SuppressLint("PrivateApi")
    private fun currentApplication(): Context? = runCatching {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()
}
