/*
 * Declares the callback that reports the advertising id and whether ad tracking is limited.
 */
package com.galvivo.idp.interfaces

import android.app.Activity

interface GoogleBase {
    fun getAdvertisingClientInfo(activity: Activity, callback: (limited: Boolean, id: String?) -> Unit)
}
