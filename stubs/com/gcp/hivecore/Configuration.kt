// Stands in for the maker's core library configuration; app values come from the SDK's settings file.
package com.gcp.hivecore

import com.galvivo.configuration.ConfigurationImpl

object Configuration {
    const val sdkVersion = "4.21.1.0"
    const val sdkBuildTime = "2024-01-01T00:00:00Z"
    val appId: String get() = ConfigurationImpl.appId
    val gameLanguage: String get() = ConfigurationImpl.hiveLanguage
    private var legacySupport: Boolean? = null
    var googleLegacySupport: Boolean
        get() = legacySupport ?: ConfigurationImpl.value("googleLegacySupport").toBoolean()
        set(value) { legacySupport = value }

    fun getAnalyticsId(): String = ConfigurationImpl.value("analyticsId") ?: appId
}
