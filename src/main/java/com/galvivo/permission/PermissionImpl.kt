/*
 * Builds the permission screen's data from the permissions the app's manifest requests, giving
 * each a category with a localized title and description. A fixed table maps full
 * android.permission names to categories, and any other name becomes Other. The listener gets the
 * non-Common permissions in one list and the Common ones in another, and the result is always
 * success.
 */
package com.galvivo.permission

import android.content.pm.PackageManager
import com.galvivo.Permission.PermissionCategory
import com.galvivo.Permission.PermissionViewData
import com.galvivo.Permission.PermissionViewDataListener
import com.galvivo.Permission.PermissionViewUnitData
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.R
import com.gcp.hivecore.HiveContext

object PermissionImpl {
    /**
     * Flattened into full permission name to category, for example "android.permission.CAMERA" to
     * Camera.
     */
    private val categories: Map<String, PermissionCategory> = mapOf(
        PermissionCategory.Camera to listOf("CAMERA"),
        PermissionCategory.Contacts to listOf("READ_CONTACTS", "WRITE_CONTACTS", "GET_ACCOUNTS"),
        PermissionCategory.Location to listOf("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "ACCESS_BACKGROUND_LOCATION"),
        PermissionCategory.Microphone to listOf("RECORD_AUDIO"),
        PermissionCategory.Phone to listOf("READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CALL_PHONE", "READ_CALL_LOG"),
        PermissionCategory.Photo to listOf("READ_MEDIA_IMAGES", "READ_MEDIA_VIDEO"),
        PermissionCategory.Push to listOf("POST_NOTIFICATIONS"),
        PermissionCategory.Storage to listOf("READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE", "READ_MEDIA_AUDIO"),
        PermissionCategory.Common to listOf("INTERNET", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "WAKE_LOCK", "VIBRATE",
            "RECEIVE_BOOT_COMPLETED", "FOREGROUND_SERVICE")
    ).flatMap { (category, names) -> names.map { "android.permission.$it" to category } }.toMap()

    /**
     * Must cover every category the lookup can produce, including Other, because getValue below
     * throws for a missing key.
     */
    private val texts = mapOf(
        PermissionCategory.Camera to (R.string.permission_camera_title to R.string.permission_camera_contents),
        PermissionCategory.Contacts to (R.string.permission_contacts_title to R.string.permission_contacts_contents),
        PermissionCategory.Location to (R.string.permission_location_title to R.string.permission_location_contents),
        PermissionCategory.Microphone to (R.string.permission_microphone_title to R.string.permission_microphone_contents),
        PermissionCategory.Phone to (R.string.permission_phone_title to R.string.permission_phone_contents),
        PermissionCategory.Photo to (R.string.permission_photo_title to R.string.permission_photo_contents),
        PermissionCategory.Push to (R.string.permission_push_title to R.string.permission_push_contents),
        PermissionCategory.Storage to (R.string.permission_storage_title to R.string.permission_storage_contents),
        PermissionCategory.Common to (R.string.permission_common_title to R.string.permission_common_contents),
        PermissionCategory.Other to (R.string.permission_other_title to R.string.permission_other_contents)
    )

    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        val context = HiveContext.getResourceContext()
        // A manifest with no requested permissions gives null here, which is treated as empty, so
        // the listener still gets data with two empty lists.
        val requested = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
        // distinct drops repeated names so each permission shows once. sortedBy is stable, so
        // permissions of one category keep their manifest order.
        val units = requested.distinct().map { name ->
            val category = categories[name] ?: PermissionCategory.Other
            val (title, contents) = texts.getValue(category)
            PermissionViewUnitData(context.getString(title), context.getString(contents), name, category)
        }.sortedBy { it.permissionCategory.id }
        // Example: CAMERA, INTERNET and a name outside the table give permissions [Camera, Other]
        // in category id order and commons [INTERNET].
        val (commons, permissions) = units.partition { it.permissionCategory == PermissionCategory.Common }
        val data = PermissionViewData(context.getString(R.string.permission_view_contents), ArrayList(permissions), ArrayList(commons))
        LoggerImpl.d("[PermissionImpl] $data")
        listener.onPermissionViewData(ResultAPI(), data)
    }
}
