/*
 * Holds the Promotion tag and the badge targets, each with the string value it carries.
 */
package com.galvivo

object Promotion {
    const val TAG = "Promotion"

    enum class PromotionBadgeTarget(val value: String) {
        NEWS("news"),
        NOTICE("notice")
    }
}
