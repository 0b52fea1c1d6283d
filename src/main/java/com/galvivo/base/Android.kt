/*
 * Reads device and app facts from Android anew on each access, turning any lookup failure into an
 * empty string. Also offers hex-encoded Java serialization and a way to close the SDK's screens
 * and the game's activity. The advertising fields are plain variables that callers set.
 */
package com.galvivo.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.galvivo.HiveActivity
import com.galvivo.ui.HiveUiActivity
import com.gcp.hivecore.HiveContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale

/** Facts about the device and the app, read from Android. */
object Android {
    private val context: Context get() = HiveContext.getResourceContext()

    val OSVersion: String get() = Build.VERSION.RELEASE ?: ""
    val OSVersionCode: Int get() = Build.VERSION.SDK_INT
    val deviceModel: String get() = Build.MODEL ?: ""
    val country: String get() = Locale.getDefault().country
    val language: String get() = Locale.getDefault().language
    val appVersion: String
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: ""
    var advertisingId: String = ""
    var isLimitAdTracking: Boolean = false
    val androidId: String
        @SuppressLint("HardwareIds")
        get() = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull() ?: ""
    val mobileDeviceNumber: String get() = internalGetMobileDeviceNumber() ?: ""

    @SuppressLint("MissingPermission", "HardwareIds")
    fun internalGetMobileDeviceNumber(): String? = runCatching {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number
    }.getOrNull()

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte such as -1 becomes "ff", so
     * the string is always twice the byte count.
     */
    fun serialize(obj: Serializable): String {
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(obj) } }.toByteArray()
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun deserialize(hex: String): Any? {
        require(hex.length % 2 == 0) { "odd hex length" }
        // Each digit pair is parsed as 0..255 and narrowed to a byte, so "ff" gives 255 and then
        // -1, reversing serialize. A non-hex pair throws NumberFormatException.
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }

    /** Finishes the app: the SDK's open screens and the game's activity. */
    fun finish() {
        // Iterates a copy, because each screen removes itself from open when destroyed.
        HiveUiActivity.open.toList().forEach { it.finish() }
        HiveActivity.recentActivity?.finish()
    }
}
