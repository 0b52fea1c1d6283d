/*
 * Picks the UI theme from the hiveTheme setting in any letter case, and an absent or unknown value
 * gives Light.
 */
package com.galvivo.ui

import com.galvivo.configuration.ConfigurationImpl

object Configuration {
    enum class HiveTheme(val lowerCaseValue: String) { Light("light"), Dark("dark") }

    val hiveTheme: HiveTheme
        get() = HiveTheme.values().firstOrNull { it.lowerCaseValue == ConfigurationImpl.value("hiveTheme")?.lowercase() } ?: HiveTheme.Light
}
