/*
 * Plain stand-in for the Google advertising id service: the id is made once per install and kept
 * in Property.
 */
package com.galvivo.idp.google

import android.app.Activity
import com.galvivo.base.Property
import com.galvivo.idp.interfaces.GoogleBase
import java.util.UUID

class GoogleBaseStandIn : GoogleBase {
    override fun getAdvertisingClientInfo(activity: Activity, callback: (Boolean, String?) -> Unit) {
        val id = synchronized(this) {
            Property.INSTANCE.getValue(KEY) ?: UUID.randomUUID().toString().also {
                Property.INSTANCE.setValue(KEY, it)
                Property.INSTANCE.writeProperties()
            }
        }
        callback(false, id)
    }

    private companion object {
        const val KEY = "stand_in_advertising_id"
    }
}
