/*
 * Plain stand-in for Google Play Games (no Google service is called). Its account is the device's
 * Google account (GoogleSignInStandIn), signed in by its own signIn or by the Google sign-in; it
 * keeps the achievements and scores it is sent.
 */
package com.galvivo.idp.google

import android.os.Handler
import android.os.Looper
import com.galvivo.idp.interfaces.GooglePlayGames
import com.galvivo.idp.interfaces.GooglePlayGames.Account

class GooglePlayGamesStandIn : GooglePlayGames {
    override val currentAccount: Account?
        get() = (if (signedIn) GoogleSignInStandIn.getDeviceAccount() else GoogleSignInStandIn.signedIn)
            ?.let { Account("g" + it.openId, "auth-code-" + it.openId) }

    override fun signIn(callback: (Boolean, String?) -> Unit) = post {
        signedIn = GoogleSignInStandIn.getDeviceAccount() != null
        callback(signedIn, if (signedIn) null else "No Google account on this device.")
    }

    /**
     * Opens no screen in this stub: when an account exists it only reports success. Google Play
     * Games, by contrast, shows its achievements screen.
     */
    override fun showAchievements(callback: (Boolean, String?) -> Unit) = call(callback) {}
    override fun achievementsReveal(achievementId: String, callback: (Boolean, String?) -> Unit) = call(callback) { revealed += achievementId }
    override fun achievementsUnlock(achievementId: String, callback: (Boolean, String?) -> Unit) = call(callback) { unlocked += achievementId }
    override fun achievementsIncrement(achievementId: String, value: Int, callback: (Boolean, String?) -> Unit) =
        call(callback) { steps[achievementId] = (steps[achievementId] ?: 0) + value }
    override fun showLeaderboard(callback: (Boolean, String?) -> Unit) = call(callback) {}
    /** A leaderboard keeps the best score. */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: (Boolean, String?) -> Unit) =
        call(callback) { scores[leaderboardId] = maxOf(score, scores[leaderboardId] ?: Long.MIN_VALUE) }

    private fun call(callback: (Boolean, String?) -> Unit, action: () -> Unit) = post {
        if (currentAccount == null) {
            callback(false, "Play Games sign-in required.")
        } else {
            synchronized(Companion) { action() }
            callback(true, null)
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        @Volatile internal var signedIn = false
        val revealed = mutableSetOf<String>()
        val unlocked = mutableSetOf<String>()
        val steps = mutableMapOf<String, Int>()
        val scores = mutableMapOf<String, Long>()

        @Synchronized internal fun reset() {
            signedIn = false
            revealed.clear(); unlocked.clear(); steps.clear(); scores.clear()
        }
    }
}
