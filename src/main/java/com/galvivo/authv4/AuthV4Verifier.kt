/*
 * Gathers device and app facts from Android, ConfigurationImpl and the default time zone, and
 * keeps two markers in Property. checkDownload treats an absent DOWNLOAD_MARKED as the first run.
 * checkDeviceChanged compares a joined snapshot of the facts with the one stored under
 * DEVICE_INFO. Each writes only when asked to mark and its check came out true.
 */
package com.galvivo.authv4

import android.os.Build
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import java.io.File
import java.util.TimeZone

/** The device snapshot sent with addSetInfo / integration, and the first-run and device-change checks. */
object AuthV4Verifier {
    val curVersion: String get() = Android.appVersion
    val country: String get() = Android.country
    val language: String get() = Android.language
    val gameLanguage: String get() = ConfigurationImpl.hiveLanguage
    val deviceModel: String get() = Android.deviceModel
    val osVersion: String get() = Android.OSVersion
    /**
     * Null when the API level is 0 or below; in the snapshot, a null is written as the text
     * "null".
     */
    val osApiLevel: String? get() = Android.OSVersionCode.takeIf { it > 0 }?.toString()
    val advertisingId: String get() = Android.advertisingId
    val androidId: String get() = Android.androidId
    val mdn: String get() = Android.mobileDeviceNumber
    val zone: String get() = TimeZone.getDefault().id
    val did: String? get() = Property.INSTANCE.getValue(AuthV4Keys.DID)
    /**
     * True when any of four su binary paths exists.
     */
    val isRooting: Boolean
        get() = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }
    val emulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"

    /**
     * The fields are joined with "|" in this order, and did is not included. Changing the field
     * set or order makes the next check against an older stored value report a change.
     */
    private val snapshot: String
        get() = listOf(curVersion, country, language, gameLanguage, deviceModel, osVersion, osApiLevel, advertisingId, androidId, mdn, zone)
            .joinToString("|")

    /** True on the first run after install until [mark] records it. */
    fun checkDownload(mark: Boolean): Boolean {
        val first = Property.INSTANCE.getValue(AuthV4Keys.DOWNLOAD_MARKED) == null
        if (mark && first) Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_MARKED, "true")
        return first
    }

    /** True when the device facts differ from the ones recorded last; [mark] records the current ones. */
    fun checkDeviceChanged(mark: Boolean = false): Boolean {
        // A missing stored value also counts as changed.
        val changed = Property.INSTANCE.getValue(AuthV4Keys.DEVICE_INFO) != snapshot
        if (mark && changed) Property.INSTANCE.setValue(AuthV4Keys.DEVICE_INFO, snapshot)
        return changed
    }
}
