package com.galvivo.authv4.helper

import com.galvivo.ResultAPI
import com.galvivo.idp.interfaces.GooglePlayGames

/**
 * Play Games on its own: it signs in by itself when it has no account, whatever the player's providers.
 */
object AuthV4HelperPlayGames : AuthV4Helper() {
    override fun playGamesAccess(playGames: GooglePlayGames, callback: (ResultAPI) -> Unit) {
        if (playGames.currentAccount != null) return callback(ResultAPI())
        playGames.signIn { success, message -> callback(if (success) ResultAPI() else needSignIn(message)) }
    }
}
