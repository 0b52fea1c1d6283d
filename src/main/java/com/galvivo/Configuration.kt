/*
 * Static entry points for configuration: setContext gives the context to HiveContext and then
 * loads ConfigurationImpl from it, and ageGateU13 reads ConfigurationImpl again on every access.
 */
package com.galvivo

import android.content.Context
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.gcp.hivecore.HiveContext

object Configuration {
    val ageGateU13: Boolean get() = ConfigurationImpl.getAgeGateU13()

    fun setContext(context: Context) {
        HiveContext.setContext(context)
        ConfigurationImpl.load(context)
    }

    fun setAdId(id: String) {
        Android.advertisingId = id
    }
}
