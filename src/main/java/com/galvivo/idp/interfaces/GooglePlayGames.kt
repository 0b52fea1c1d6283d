package com.galvivo.idp.interfaces

interface GooglePlayGames {
    class Account(val playerId: String, val serverAuthCode: String?)

    /** The signed-in Play Games account, or null. */
    val currentAccount: Account?

    /** Signs in to Play Games with the device's account, without the Google sign-in. */
    fun signIn(callback: (success: Boolean, message: String?) -> Unit)
    fun showAchievements(callback: (success: Boolean, message: String?) -> Unit)
    fun achievementsReveal(achievementId: String, callback: (success: Boolean, message: String?) -> Unit)
    fun achievementsUnlock(achievementId: String, callback: (success: Boolean, message: String?) -> Unit)
    fun achievementsIncrement(achievementId: String, value: Int, callback: (success: Boolean, message: String?) -> Unit)
    fun showLeaderboard(callback: (success: Boolean, message: String?) -> Unit)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: (success: Boolean, message: String?) -> Unit)
}
