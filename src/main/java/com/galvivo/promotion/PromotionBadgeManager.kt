/*
 * Keeps a per-id record of when promotion content was requested, as a JSON object stored in
 * Property under TIME_REQUESTED. Each entry holds a badge target type and a click time. The
 * single-entry overload reads the current record, adds or replaces one id, and writes it back. The
 * JSONObject overload replaces the record wholesale.
 */
package com.galvivo.promotion

import com.gcp.hivecore.HiveKeys
import com.gcp.hivecore.put
import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import org.json.JSONObject

object PromotionBadgeManager {
    fun memorizeContentsRequest(promotionBadgeTarget: Promotion.PromotionBadgeTarget, id: String) {
        val timeContentsRequested = getTimeContentsRequested()

        val json = JSONObject()
        // The time is stored in whole seconds, not milliseconds. For example, 1700000000123 ms
        // becomes 1700000000.
        val currentTime = System.currentTimeMillis() / 1000
        json.put(HiveKeys.KEY_type_webview, promotionBadgeTarget.value)
        json.put(HiveKeys.KEY_click_time, currentTime)

        try {
            LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] Save key:$id, value: $json")
            // An existing entry with the same id is overwritten. If the put fails, the method
            // returns before the stored record is changed.
            timeContentsRequested.put(id, json)
        } catch (e: Exception) {
            LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] Failed put to json object (e: ${e.message})")
            return
        }

        Property.INSTANCE.setValue(PromotionKeys.TIME_REQUESTED, timeContentsRequested.toString())
        Property.INSTANCE.writeProperties()
    }

    /**
     * Stores the given object as the complete record and drops any earlier entries.
     */
    fun memorizeContentsRequest(jsonObject: JSONObject) {
        Property.INSTANCE.setValue(PromotionKeys.TIME_REQUESTED, jsonObject.toString())
        Property.INSTANCE.writeProperties()
    }

    /**
     * Returns an empty object when nothing is stored or the stored text does not parse. Callers
     * therefore always get an object they can add to.
     */
    fun getTimeContentsRequested(): JSONObject {
        LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] getTimeContentsRequested()")
        val data = Property.INSTANCE.getValue(PromotionKeys.TIME_REQUESTED)
        val json = if (data != null) {
            try {
                JSONObject(data)
            } catch (e: Exception) {
                LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] Failed to create a new json object (e: ${e.message})")
                JSONObject()
            }
        } else JSONObject()
        return json
    }
}
