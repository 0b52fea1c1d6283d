/*
 * Reads key-value settings from the assets file and serves them as trimmed strings, with typed
 * getters that fall back to device or package values. value() reloads whenever the current
 * application context isn't the one last loaded, so callers never have to call load first.
 */
package com.galvivo.configuration

import android.content.Context
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.gcp.hivecore.HiveContext
import java.util.Properties

/** The app's settings, read from the assets file [FILE] (java.util.Properties form). */
object ConfigurationImpl {
    const val FILE = "hive_config.properties"
    private val values = Properties()
    private var loadedFor: Context? = null

    @Synchronized
    fun load(context: Context) {
        val app = context.applicationContext ?: context
        // Cleared before reading, so a missing or unreadable file leaves no settings rather than
        // the previous ones.
        values.clear()
        loadedFor = app
        runCatching { app.assets.open(FILE).use { values.load(it) } }
            .onFailure { LoggerImpl.w("[ConfigurationImpl] $FILE not read: $it") }
    }

    /** The trimmed value of [key] in the settings file, or null when absent or blank. */
    @Synchronized
    fun value(key: String): String? {
        val app = HiveContext.getResourceContext().applicationContext
        if (app !== loadedFor) load(app)
        return values.getProperty(key)?.trim()?.ifEmpty { null }
    }

    val appId: String get() = value("appId") ?: HiveContext.getResourceContext().packageName
    val serverId: String get() = value("serverId") ?: ""
    val hiveCountry: String get() = value("hiveCountry") ?: Android.country
    val hiveLanguage: String get() = value("gameLanguage") ?: Android.language
    val hiveCertificationKey: String get() = value("hiveCertificationKey") ?: ""
    /**
     * toBoolean on a nullable String is true only for "true" in any letter case, so absent keys
     * give false.
     */
    val exitEventEnabled: Boolean get() = value("exitEventEnabled").toBoolean()

    fun getUseHercules(): Boolean = value("useHercules").toBoolean()
    fun getAgeGateU13(): Boolean = value("ageGateU13").toBoolean()
    /**
     * A per-key entry wins over the general one: with ageGateU13=true and ageGateU13.kr=false,
     * "kr" gives false, and a key with no entry gives true.
     */
    fun getAgeGateU13(key: String): Boolean = value("ageGateU13.$key")?.toBoolean() ?: getAgeGateU13()
}
