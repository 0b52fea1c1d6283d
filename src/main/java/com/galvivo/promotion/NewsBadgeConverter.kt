/*
 * Converts menu click times kept under the old news-menu key into the badge record that
 * PromotionBadgeManager keeps. migration() parses the old JSON, copies entries only for ids in
 * menuList, writes the result through memorizeContentsRequest(JSONObject), then deletes the old
 * key so later runs return early.
 */
package com.galvivo.promotion

import com.gcp.hivecore.HiveKeys
import com.gcp.hivecore.put
import com.galvivo.Logger
import com.galvivo.base.Property
import org.json.JSONObject

class NewsBadgeConverter(val menuList: ArrayList<PromotionNetwork.Menu>) {
    fun migration() {
        Logger.i("[NewsBadgeConverter] migration()")
        val data = Property.INSTANCE.getValue(PromotionKeys.NEWS_MENU_CLICKED_TIME)
        if (data == null) {
            Logger.d("[NewsBadgeConverter] data is null.")
            return
        }
        val json: JSONObject
        try {
            json = JSONObject(data)
        } catch (e: Exception) {
            Logger.w("[NewsBadgeConverter] e: " + e.message)
            return
        }
        val jsonObject = JSONObject()
        menuList.forEach {
            val key = it.id.toString()
            if (json.has(key)) {
                // optInt yields 0 when the stored value is not a number.
                val time = json.optInt(key)
                // A menu with promotionType "fixed_notice" is saved as type "notice". Every other
                // menu is saved as "news".
                val type = if (it.promotionType == "fixed_notice") "notice" else "news"
                val value = JSONObject()
                value.put(HiveKeys.KEY_click_time, time)
                value.put(HiveKeys.KEY_type_webview, type)
                jsonObject.put(key, value)
            }
        }
        // This replaces the whole badge record rather than merging into it.
        PromotionBadgeManager.memorizeContentsRequest(jsonObject)
        Property.INSTANCE.removeValue(PromotionKeys.NEWS_MENU_CLICKED_TIME)
    }

}
