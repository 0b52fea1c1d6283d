/*
 * Tracks whether promotions are initialized and whether the player is signed in, recognizes deep
 * links meant for promotions, and refreshes news menus. updatePromotionData needs
 * setLoggedIn(true) and a player from AuthV4Impl, and otherwise does nothing.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl

object PromotionImpl {
    var isInitialized = false
        private set
    var isLoggedIn = false
        private set

    fun initialize() {
        isInitialized = true
    }

    fun setLoggedIn(loggedIn: Boolean) {
        isLoggedIn = loggedIn
    }

    fun onResume(activity: Activity) {}

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        LoggerImpl.d(Promotion.TAG, "[PromotionImpl] onConfigurationChanged orientation: ${newConfig.orientation}")
    }

    /** True when [url] has the promotion scheme and host of the settings (promotion.uriScheme, promotion.uriHost). */
    fun processURI(url: String): Boolean {
        val uri = Uri.parse(url)
        val handled = uri.scheme != null && uri.scheme.equals(ConfigurationImpl.value("promotion.uriScheme"), true) &&
            uri.host != null && uri.host.equals(ConfigurationImpl.value("promotion.uriHost"), true)
        LoggerImpl.d(Promotion.TAG, "[PromotionImpl] processURI $url handled: $handled")
        return handled
    }

    /** Fetches the signed-in player's news menus and migrates their old click times. */
    fun updatePromotionData() {
        val player = AuthV4Impl.getPlayerInfo()
        if (!isLoggedIn || player == null) return
        // A failed request gives null, which skips the migration.
        PromotionNetwork.newsMenus(player) { menus ->
            menus?.let { NewsBadgeConverter(it).migration() }
        }
    }
}
