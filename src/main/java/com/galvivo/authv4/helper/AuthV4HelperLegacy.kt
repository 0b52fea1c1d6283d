package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.idp.interfaces.GooglePlayGames

/**
 * Legacy Google support: Play Games is reached through the Google sign-in, so the player must be
 * signed in with GOOGLE (the sign-in then also sends the Play Games account).
 */
object AuthV4HelperLegacy : AuthV4Helper() {
    override fun playGamesAccess(playGames: GooglePlayGames, callback: (ResultAPI) -> Unit) {
        val linked = AuthV4.getPlayerInfo()?.providerInfoData?.containsKey(AuthV4.ProviderType.GOOGLE) == true
        callback(if (linked && playGames.currentAccount != null) ResultAPI() else needSignIn("Connect GOOGLE first."))
    }
}
