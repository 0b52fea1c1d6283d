/*
 * Defines a deprecated model for permission explanation screens and a single entry point. That
 * entry point logs the request around handing its listener to PermissionImpl. Callers receive
 * PermissionViewData only as the listener's argument, never as a return value.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

@Deprecated("4.16.2, GCPSDK4-906")
object Permission {
    val TAG = Permission::class.java.simpleName

    @Deprecated("4.16.2, GCPSDK4-906")
    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999)
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    class PermissionViewUnitData(var title: String, var contents: String, var nativePermissionName: String, var permissionCategory: PermissionCategory)

    @Deprecated("4.16.2, GCPSDK4-906")
    class PermissionViewData(var contents: String, var permissions: ArrayList<PermissionViewUnitData>, var commons: ArrayList<PermissionViewUnitData>) {
        /**
         * Writes the header and contents, then every entry of permissions followed by every entry
         * of commons. Each entry is preceded by a blank line and shows its title, contents, native
         * name and category name on separate lines.
         */
        override fun toString(): String {
            return StringBuilder().run {
                append("\n==== PermissionViewData ====\n")
                append("\n")
                append(contents)
                append("\n")
                permissions.forEach {
                    append("\n")
                    append(it.title)
                    append("\n")
                    append(it.contents)
                    append("\n")
                    append(it.nativePermissionName)
                    append("\n")
                    append(it.permissionCategory)
                    append("\n")
                }
                commons.forEach {
                    append("\n")
                    append(it.title)
                    append("\n")
                    append(it.contents)
                    append("\n")
                    append(it.nativePermissionName)
                    append("\n")
                    append(it.permissionCategory)
                    append("\n")
                }
                toString()
            }
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData)
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        val log = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, log)
        PermissionImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
