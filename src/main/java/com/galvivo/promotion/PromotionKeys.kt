/*
 * Holds string key constants for promotion data, every one starting with "promotion.".
 */
package com.galvivo.promotion

object PromotionKeys {
    const val TIME_REQUESTED = "promotion.time_requested"
    /**
     * Per-screen keys add a suffix to TIME_REQUESTED, such as
     * "promotion.time_requested_fullbanner"; as plain vals they are not compile-time constants
     * like TIME_REQUESTED.
     */
    val TIME_REQUESTED_FULLBANNER = "${TIME_REQUESTED}_fullbanner"
    val TIME_REQUESTED_MAINPAGE= "${TIME_REQUESTED}_mainpage"
    /**
     * The suffix here is "_new", which gives "promotion.time_requested_new".
     */
    val TIME_REQUESTED_NEWS = "${TIME_REQUESTED}_new"
    val TIME_REQUESTED_NOTICE = "${TIME_REQUESTED}_notice"
    val TIME_REQUESTED_CUSTOMVIEW= "${TIME_REQUESTED}_customview"
    val TIME_REQUESTED_CUSTOMBOARD = "${TIME_REQUESTED}_customboard"

    val DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
    val IS_COMPANION_SENDED = "promotion.is_companion_sended"

    val VIDEO_PROMOTION_PID = "promotion.video_promotion_pid"
    val VIDEO_PROMOTION_START_AT = "promotion.video_promotion_start_at"

    val NEWS_MENU_CLICKED_TIME = "promotion.menu_clicked_time"

    /**
     * This key is written out in full rather than built from TIME_REQUESTED, yet it still begins
     * "promotion.time_requested".
     */
    val TIME_REQUESTED_CUSTOM = "promotion.time_requested_custom"

    val OFFERWALL_STATE = "promotion.offerwall_state"

    val DONT_SHOW_AGAIN_CLICK_PID = "promotion.dont_show_again_click_pid"

    val PID_OPEN_INFO = "promotion.pid_open_info"

    val DONT_SHOW_PID_LIST_SAVED_DATE = "promotion.dont_show_pid_list_saved_date"
}
