/*
 * Wraps the public AuthV4 calls so every outcome reaches a single AuthV4HelperListener through
 * done, paired with a PlayerInfo. The conflict field records the player id and the other player
 * from the last connect that answered CONFLICT_PLAYER. Successful sign-in, sign-out, delete and
 * resolve clear it, and showConflict uses it only while that same player is signed in. Play Games
 * calls go through playGames, which looks up the GooglePlayGames idp, asks the subclass's
 * playGamesAccess first, and then maps the call's success flag to a ResultAPI.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.idp.IdpManager
import com.galvivo.idp.interfaces.GooglePlayGames

/**
 * The Helper flows over the public AuthV4 calls. The two kinds differ only in how Play Games is
 * reached (playGamesAccess). Results go with the current player, or an empty PlayerInfo when
 * there is none.
 */
abstract class AuthV4Helper {

    /** (the player's id, the other player) of the last connect that answered CONFLICT_PLAYER, until settled. */
    @Volatile private var conflict: Pair<Long, PlayerInfo>? = null

    /** Answers success when Play Games can be called now. */
    protected abstract fun playGamesAccess(playGames: GooglePlayGames, callback: (ResultAPI) -> Unit)

    /**
     * player defaults to the current player, read when the answer is given. A null falls back to
     * an empty PlayerInfo, so the listener always receives a player object.
     */
    private fun done(listener: AuthV4HelperListener?, result: ResultAPI, player: PlayerInfo? = AuthV4.getPlayerInfo()) {
        LoggerImpl.d(AuthV4.Helper.TAG, "[AuthV4Helper] result: $result")
        listener?.onAuthV4Helper(result, player ?: PlayerInfo())
    }

    /**
     * Also serves as the conflict screen's listener, so a successful pick there clears the
     * recorded conflict as well.
     */
    private fun signInListener(listener: AuthV4HelperListener?) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo) {
            if (result.isSuccess) conflict = null
            done(listener, result, playerInfo)
        }
    }

    /**
     * When next is given, a successful sign-out runs next instead of answering, so switchAccount
     * answers only through the signIn that follows. A failure answers at once either way.
     */
    private fun signOutListener(listener: AuthV4HelperListener?, next: (() -> Unit)? = null) = object : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) {
            if (result.isSuccess) conflict = null
            if (result.isSuccess && next != null) next() else done(listener, result)
        }
    }

    /**
     * Uses auto sign-in when AuthV4 reports it is available; otherwise it shows the provider-pick
     * screen.
     */
    fun signIn(listener: AuthV4HelperListener?) {
        if (AuthV4.isAutoSignIn()) {
            AuthV4.signIn(ProviderType.AUTO, signInListener(listener))
        } else {
            AuthV4.showSignIn(signInListener(listener))
        }
    }

    fun signOut(listener: AuthV4HelperListener) = AuthV4.signOut(signOutListener(listener))

    fun playerDelete(listener: AuthV4HelperListener) = AuthV4.playerDelete(signOutListener(listener))

    fun switchAccount(listener: AuthV4HelperListener) = AuthV4.signOut(signOutListener(listener) { signIn(listener) })

    fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
        AuthV4.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) {
                val player = AuthV4.getPlayerInfo()
                // The conflict is recorded only while a player is signed in, and the listener then
                // gets the conflicting player rather than the current one.
                if (result.code == ResultAPI.CONFLICT_PLAYER && player != null) {
                    conflict = player.playerId to conflictPlayer
                    done(listener, result, conflictPlayer)
                } else {
                    done(listener, result)
                }
            }
        })
    }

    fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        AuthV4.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) = done(listener, result)
        })
    }

    /** The conflict screen for the other player of the signed-in player's last conflicting connect; the pick is selected. */
    fun showConflict(listener: AuthV4HelperListener) {
        // A recorded conflict whose first value is not the signed-in player's id counts as none.
        // Only the other player's id is passed, so that side shows no game data.
        val other = conflict?.takeIf { it.first == AuthV4.getPlayerInfo()?.playerId }?.second
            ?: return done(listener, ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ConflictPlayer, "No conflict to show."))
        showConflict(mapOf("player_id" to other.playerId), listener)
    }

    /** The conflict screen with the game's data for the conflicting player; the pick is selected. */
    fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
        // The game's data is copied, and player_id is put last, overwriting any player_id key it
        // already had.
        showConflict(conflictData.getPlayerData().toMutableMap<String, Any?>().apply { put("player_id", conflictData.playerId) }, listener)
    }

    private fun showConflict(other: Map<String, Any?>, listener: AuthV4HelperListener) {
        // The current player's side carries only player_id.
        val current = AuthV4.getPlayerInfo()
            ?: return done(listener, ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, "Sign in first."))
        AuthV4.showConflictSelection(mapOf("player_id" to current.playerId), other, signInListener(listener))
    }

    fun resolveConflict(listener: AuthV4HelperListener) {
        AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {
                if (result.isSuccess) conflict = null
                done(listener, result)
            }
        })
    }

    /** CONFLICT_PLAYER when the device's account of the provider is not the one the player has linked. */
    fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
        AuthV4.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo) {
                // The conflict check applies only when the device check succeeded and a linked id
                // exists for the provider. For example, linked A with device B gives
                // CONFLICT_PLAYER, while a missing or empty linked id passes the check's own
                // result through.
                val linked = AuthV4.getPlayerInfo()?.providerInfoData?.get(providerType)?.providerUserId
                done(listener, if (!result.isSuccess || linked.isNullOrEmpty() || linked == providerInfo.providerUserId) result
                    else ResultAPI(ResultAPI.CONFLICT_PLAYER, ResultAPI.Code.AuthV4ConflictPlayer, "The device's $providerType account is another one."))
            }
        })
    }

    fun showAchievements(listener: AuthV4HelperListener?) = playGames(listener) { showAchievements(it) }
    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) = playGames(listener) { achievementsReveal(achievementId, it) }
    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) = playGames(listener) { achievementsUnlock(achievementId, it) }
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) =
        playGames(listener) { achievementsIncrement(incrementalAchievementId, value, it) }
    fun showLeaderboard(listener: AuthV4HelperListener) = playGames(listener) { showLeaderboard(it) }
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) =
        playGames(listener) { leaderboardsSubmitScore(leaderboardId, score, it) }

    /**
     * call is a GooglePlayGames extension that takes a (success, message) callback; on failure,
     * the message becomes the text of the RESPONSE_FAIL result.
     */
    private fun playGames(listener: AuthV4HelperListener?, call: GooglePlayGames.((Boolean, String?) -> Unit) -> Unit) {
        val playGames = IdpManager.getIdp(GooglePlayGames::class.java.name) as? GooglePlayGames
            ?: return done(listener, ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported, "GooglePlayGames does not exist."))
        playGamesAccess(playGames) { access ->
            if (!access.isSuccess) return@playGamesAccess done(listener, access)
            playGames.call { success, message ->
                done(listener, if (success) ResultAPI() else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNeedSignIn, message))
            }
        }
    }

    /**
     * For subclasses: a CANCELED result with the AuthV4GoogleNeedSignIn code and the given
     * message.
     */
    protected fun needSignIn(message: String?) = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn, message)
}
