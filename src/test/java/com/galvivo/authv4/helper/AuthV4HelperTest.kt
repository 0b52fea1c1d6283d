/*
 * Exercises the AuthV4.Helper flows end to end against StandInServer, GoogleSignInStandIn and
 * GooglePlayGamesStandIn. Every Helper call reports through one shared listener that appends to
 * results. result() idles until an answer arrives, takes it, and asserts that no second answer is
 * queued. Most tests run twice through underBothSettings, first with Google legacy support off and
 * then on, and each pass restarts the base setup. pick drives whichever Helper screen is open by
 * clicking the item with the given label and waiting for the screen to finish.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestSupport.idleUntil
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4TestBase
import com.galvivo.base.Property
import com.galvivo.idp.google.GooglePlayGamesStandIn
import com.galvivo.idp.google.GoogleSignInStandIn
import com.galvivo.idp.interfaces.GoogleSignIn.GoogleAccount
import com.galvivo.ui.click
import com.galvivo.ui.closeFinished
import com.galvivo.ui.openUi
import com.gcp.hivecore.Configuration
import com.gcp.hiveserver.StandInServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4HelperTest : AuthV4TestBase() {
    /**
     * Answers queue in arrival order and result() consumes them, so each Helper call must be
     * followed by exactly one result().
     */
    private val results = ArrayList<Pair<ResultAPI, PlayerInfo>>()
    private val listener = object : AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo) { results += result to playerInfo }
    }

    private fun result(): Pair<ResultAPI, PlayerInfo> {
        idleUntil { results.isNotEmpty() }
        // Taking the first answer and then asserting the list is empty makes a Helper call that
        // answered twice fail the test.
        return results.removeAt(0).also { assertTrue(results.isEmpty()) }
    }

    /** Runs [body] with legacy support off, then on, each from a fresh start with a Google account on the device. */
    private fun underBothSettings(body: (legacy: Boolean) -> Unit) = listOf(false, true).forEach { legacy ->
        start()
        // results belongs to the test instance, so answers left over from the first pass are
        // dropped before the second pass begins.
        results.clear()
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-1", "g-token", "Gina", "https://img/g-1"))
        // Set after start() runs. The @After method turns it back off so the setting does not
        // carry into other test classes.
        Configuration.googleLegacySupport = legacy
        body(legacy)
    }

    @After
    fun settings() { Configuration.googleLegacySupport = false }

    private fun pick(text: String) = openUi().apply { get().click(text); closeFinished() }

    @Test
    fun signInShowsTheScreenOrSignsInTheStoredPlayerAndSwitchAccountSignsInAnew() = underBothSettings {
        assertTrue(setup().first.isSuccess)
        Helper.signIn(listener)
        pick("Sign in with GOOGLE")
        val google = result().also { assertTrue(it.first.isSuccess) }.second
        assertEquals("g-1", google.providerInfoData[ProviderType.GOOGLE]?.providerUserId)

        // Clearing AuthV4's in-memory state while the stored player remains makes the next setup
        // report automatic sign-in. Helper.signIn then signs that same player in without a screen,
        // as the matching playerId shows.
        AuthV4Impl.memoryReset()
        assertTrue(setup().second)
        Helper.signIn(listener)
        assertEquals(google.playerId, result().also { assertTrue(it.first.isSuccess) }.second.playerId)

        // switchAccount shows the provider screen even though a player is signed in. Picking guest
        // replaces the current player with a new guest.
        Helper.switchAccount(listener)
        pick("Sign in with GUEST")
        val (switched, guest) = result()
        assertTrue(switched.isSuccess)
        assertTrue(guest.isGuest)
        assertEquals(guest.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun connectConflictsAndBothConflictScreensSelectThePick() = underBothSettings {
        // Builds a conflict. The first guest links the device's Google account. After sign-out and
        // removal of the stored device id, a second guest becomes a different player.
        val first = guest()
        Helper.connect(ProviderType.GOOGLE, listener)
        assertTrue(result().first.isSuccess)
        assertTrue(signOut().isSuccess)
        Property.INSTANCE.removeValue(AuthV4Keys.DID)
        val second = guest()
        // With no conflict pending, showConflict answers INVALID_PARAM instead of opening a
        // screen.
        Helper.showConflict(listener)
        assertEquals(ResultAPI.INVALID_PARAM, result().first.code)

        // Connecting the same Google account to the second player answers CONFLICT_PLAYER. The
        // player it hands back is the first one, which already holds the link.
        Helper.connect(ProviderType.GOOGLE, listener)
        val (conflict, other) = result()
        assertEquals(ResultAPI.CONFLICT_PLAYER, conflict.code)
        assertEquals(first.playerId, other.playerId)

        Helper.showConflict(listener)
        pick("Cancel")
        assertEquals(ResultAPI.CANCELED, result().first.code)

        // The single-view variant takes game data for the linked player. Setting level to 7 adds a
        // "level: 7" line under the player label, and picking that item signs in the first player
        // instead of the second.
        Helper.showConflict(Helper.ConflictSingleViewInfo(first.playerId).apply { setValue("level", 7) }, listener)
        pick("Linked player ${first.playerId}\nlevel: 7")
        val (selected, chosen) = result()
        assertTrue(selected.isSuccess)
        assertEquals(first.playerId, chosen.playerId)
        assertNotEquals(second.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun playGamesCallsReachPlayGamesLegacyOnlyThroughTheGoogleSignIn() = underBothSettings { legacy ->
        guest()
        // As a guest with no Google link, an unlock succeeds only when legacy support is off. With
        // legacy on it fails, so Play Games calls work only after the Google connect below.
        Helper.achievementsUnlock("a1", listener)
        assertEquals(!legacy, result().first.isSuccess)
        Helper.connect(ProviderType.GOOGLE, listener)
        assertTrue(result().first.isSuccess)

        // Every call must succeed and report the current player. Afterwards the Play Games state
        // holds the net effect: the a2 increments add up to 5 (2 + 3), and l1 keeps 50 after the
        // later submission of 30.
        val calls = listOf<() -> Unit>(
            { Helper.showAchievements(listener) }, { Helper.achievementsReveal("a0", listener) },
            { Helper.achievementsUnlock("a1", listener) }, { Helper.achievementsIncrement("a2", 2, listener) },
            { Helper.achievementsIncrement("a2", 3, listener) }, { Helper.showLeaderboard(listener) },
            { Helper.leaderboardsSubmitScore("l1", 50, listener) }, { Helper.leaderboardsSubmitScore("l1", 30, listener) })
        calls.forEach { call ->
            call()
            val (r, player) = result()
            assertTrue(r.toString(), r.isSuccess)
            assertEquals(AuthV4.getPlayerInfo()?.playerId, player.playerId)
        }
        assertEquals(setOf("a0"), GooglePlayGamesStandIn.revealed)
        assertEquals(setOf("a1"), GooglePlayGamesStandIn.unlocked)
        assertEquals(mapOf("a2" to 5), GooglePlayGamesStandIn.steps)
        assertEquals(mapOf("l1" to 50L), GooglePlayGamesStandIn.scores)
    }

    @Test
    fun syncFindsAnotherDeviceAccountAndDisconnectResolveDeleteAndSignOutAnswer() {
        // Runs once, outside underBothSettings, so it sets its own device account. No image URL is
        // given this time.
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-1", "g-token", "Gina", null))
        val player = guest()
        Helper.connect(ProviderType.GOOGLE, listener)
        assertTrue(result().first.isSuccess)
        Helper.syncAccount(ProviderType.GOOGLE, listener)
        assertTrue(result().first.isSuccess)
        // Replacing the device account with a different Google user makes sync answer
        // CONFLICT_PLAYER, because the device no longer matches the account linked to the player.
        GoogleSignInStandIn.reset()
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-2", "t2", "Other", null))
        Helper.syncAccount(ProviderType.GOOGLE, listener)
        assertEquals(ResultAPI.CONFLICT_PLAYER, result().first.code)

        // Disconnecting Google leaves the player as a guest. With no conflict pending,
        // resolveConflict then answers INVALID_PARAM.
        Helper.disconnect(ProviderType.GOOGLE, listener)
        assertTrue(result().second.isGuest)
        Helper.resolveConflict(listener)
        assertEquals(ResultAPI.INVALID_PARAM, result().first.code)
        // Deleting removes the player record from StandInServer. The following signOut answers
        // INVALID_SESSION, so the delete also ended the session.
        Helper.playerDelete(listener)
        assertTrue(result().first.isSuccess)
        assertNull(StandInServer.players[player.playerId])
        Helper.signOut(listener)
        assertEquals(ResultAPI.INVALID_SESSION, result().first.code)
    }
}
