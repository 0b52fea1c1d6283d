package com.galvivo.analytics

import com.galvivo.base.Property

/** The install referrer the app was given (kept across restarts), or empty. */
object AnalyticsReferrerSender {
    private const val KEY = "analytics.referrer"
    var referrer: String
        get() = Property.INSTANCE.getValue(KEY, "")
        set(value) = Property.INSTANCE.setValue(KEY, value)
}
