/*
 * Requests the player's news menus for this app, authenticated with the player's token, and turns
 * the returned JSON array into Menu objects.
 */
package com.galvivo.promotion

import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.gcp.hivecore.HiveKeys
import com.gcp.hiveprotocol.Protocol
import com.gcp.hiveprotocol.promotion.NewsMenu

object PromotionNetwork {
    class Menu(val id: Int, val promotionType: String)

    /** The player's news menus, or null when the request fails. */
    fun newsMenus(player: AuthV4.PlayerInfo, callback: (ArrayList<Menu>?) -> Unit) {
        val protocol = Protocol<NewsMenu>()
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_player_id, player.playerId)
        protocol.setHeader(HiveKeys.KEY_Authorization, player.playerToken)
        protocol.request { request ->
            val data = request.response.data
            if (!request.response.isSuccess || data == null) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsMenus failed: ${request.response}")
                callback(null)
                return@request
            }
            // Entries that aren't JSON objects are skipped. A missing id becomes 0 and a missing
            // promotion_type becomes "", so [{"id":3},7] yields one Menu(3, "").
            callback((0 until data.length()).mapNotNullTo(ArrayList()) { i ->
                data.optJSONObject(i)?.let { Menu(it.optInt("id"), it.optString("promotion_type")) }
            })
        }
    }
}
