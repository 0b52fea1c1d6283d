/*
 * Keeps analytics state in one singleton: the ids passed to initialize, a custom user id, the
 * funnel tracks that were sent, and two on/off switches. Each setter only records a value and
 * maybe writes a log line; this code sends no request, and the network observer only logs each
 * response it receives. onResume and onPause flip the session flag, so it reads true only between
 * a resume and the next pause.
 */
package com.galvivo.analytics

import android.app.Activity
import com.galvivo.analytics.logger.LoggerImpl
import com.gcp.hivecore.NetworkObserver

/**
 * Analytics state: the ids it was initialized with, the custom user id, the funnel logs asked for,
 * the concurrent-user log switch and whether a session is running.
 */
object AnalyticsImpl {
    private const val TAG = "Analytics"

    enum class FunnelsTrack { LOGIN }

    var isTransferReady = false
        private set
    var did: String? = null
        private set
    var analyticsId: String? = null
        private set
    var customUserId: String? = null
        private set
    /**
     * Returns a copy, so callers can't change the internal list; duplicates stay, in the order
     * they were sent.
     */
    val userEntryFunnels: List<FunnelsTrack> get() = funnels.toList()
    private val funnels = ArrayList<FunnelsTrack>()
    var isConcurrentUserLogActive = false
        private set
    /**
     * Volatile so that a read on another thread sees the latest resume or pause.
     */
    @Volatile var isSessionActive = false
        private set

    private val networkResponseObserver = NetworkObserver.Observer { url, result, _ ->
        LoggerImpl.d(TAG, "[AnalyticsImpl] response $url: $result")
    }

    fun getNetworkResponseObserver(): NetworkObserver.Observer = networkResponseObserver

    fun setTransferReadyState(ready: Boolean) {
        isTransferReady = ready
    }

    fun initialize(did: String, analyticsId: String) {
        LoggerImpl.d(TAG, "[AnalyticsImpl] initialize did: $did analyticsId: $analyticsId")
        this.did = did
        this.analyticsId = analyticsId
    }

    fun setCustomUserId(id: String?) {
        customUserId = id
    }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) {
        LoggerImpl.d(TAG, "[AnalyticsImpl] user entry funnel: $track")
        funnels += track
    }

    fun activateConCurrentUserLog() {
        isConcurrentUserLogActive = true
    }

    fun deactivateConcurrentUserLog() {
        isConcurrentUserLogActive = false
    }

    fun onResume(activity: Activity) {
        isSessionActive = true
    }

    fun onPause(activity: Activity) {
        isSessionActive = false
    }
}
