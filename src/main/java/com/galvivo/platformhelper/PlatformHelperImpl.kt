/*
 * Receives activity results and permission results from the host and only logs their request and
 * result codes, doing nothing else with them.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import com.galvivo.analytics.logger.LoggerImpl

object PlatformHelperImpl {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("PlatformHelper", "[PlatformHelperImpl] onActivityResult requestCode: $requestCode resultCode: $resultCode")
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LoggerImpl.d("PlatformHelper", "[PlatformHelperImpl] onRequestPermissionsResult requestCode: $requestCode")
    }
}
