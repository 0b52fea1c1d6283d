/*
 * Runs the AuthV4 sign-in flows through helpers from AuthV4TestBase: a guest sign-in, auto sign-in
 * after a simulated restart, sign-out, player deletion, and sign-in with an auth key. The last
 * test checks the failure codes returned when setup has not run or no player is signed in.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle
import com.gcp.hiveserver.StandInServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4SignInTest : AuthV4TestBase() {

    @Test
    fun guestSignInIsSignedInAgainByAutoAfterARestart() {
        // setup returns its result, whether auto sign-in is possible, and the device ID.
        val (setupResult, auto, did) = setup()
        assertTrue(setupResult.isSuccess)
        assertFalse(auto)
        assertTrue(did.isNotBlank())
        assertEquals(listOf(ProviderType.GUEST, ProviderType.GOOGLE), AuthV4.getIdpList())

        val (result, player) = signIn(ProviderType.GUEST)
        assertTrue(result.isSuccess)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
        assertEquals(player.playerId.toString(), HiveLifecycle.getRecentHiveAccount()?.vid)
        // A guest sign-in while a player is already signed in returns AUTHORIZED instead of
        // signing in again.
        assertEquals(ResultAPI.AUTHORIZED, signIn(ProviderType.GUEST).first.code)

        AuthV4Impl.memoryReset()
        assertNull(AuthV4.getPlayerInfo())
        val (again, autoAgain, sameDid) = setup()
        assertTrue(again.isSuccess)
        // After a restart, the stored player makes setup report auto sign-in, and the device ID
        // stays the same.
        assertTrue(autoAgain)
        assertEquals(did, sameDid)

        val (autoResult, autoPlayer) = signIn(ProviderType.AUTO)
        assertTrue(autoResult.isSuccess)
        assertEquals(player.playerId, autoPlayer.playerId)
        assertEquals(player.playerToken, AuthV4.getPlayerInfo()?.playerToken)
    }

    @Test
    fun signOutClearsTheStoredPlayer() {
        guest()
        assertTrue(signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        assertFalse(AuthV4.isAutoSignIn())
        assertNull(HiveLifecycle.getRecentHiveAccount())
        assertFalse(signIn(ProviderType.AUTO).first.isSuccess)
    }

    @Test
    fun playerDeleteRemovesThePlayerFromTheServer() {
        val player = guest()
        // playerDelete reports through a sign-out listener and also clears the local player.
        assertTrue(await<ResultAPI> { cb -> AuthV4.playerDelete(signOutListener(cb)) }.isSuccess)
        assertFalse(StandInServer.players.containsKey(player.playerId))
        assertFalse(AuthV4.isAutoSignIn())
        assertNull(AuthV4.getPlayerInfo())
    }

    @Test
    fun authKeySignInLinksTheKeyAndGivesTheSamePlayerAgain() {
        assertTrue(setup().first.isSuccess)
        val (result, player) = await { cb -> AuthV4.signInWithAuthKey("key-7", signInListener(cb)) }
        assertTrue(result.isSuccess)
        assertEquals("key-7", player.providerInfoData[ProviderType.CUSTOM]?.providerUserId)
        assertTrue(signOut().isSuccess)
        assertEquals(player.playerId, await { cb -> AuthV4.signInWithAuthKey("key-7", signInListener(cb)) }.second.playerId)
    }

    @Test
    fun callsWithoutSetupOrPlayerAnswerFailures() {
        // Before setup, sign-in returns INVALID_SESSION. After setup, AUTO with no stored player
        // and FACEBOOK, which is not in the IDP list, both return INVALID_PARAM.
        assertEquals(ResultAPI.INVALID_SESSION, signIn(ProviderType.GUEST).first.code)
        assertTrue(setup().first.isSuccess)
        assertEquals(ResultAPI.INVALID_PARAM, signIn(ProviderType.AUTO).first.code)
        assertEquals(ResultAPI.INVALID_PARAM, signIn(ProviderType.FACEBOOK).first.code)
        assertEquals(ResultAPI.INVALID_SESSION, signOut().code)
        assertEquals(ResultAPI.INVALID_SESSION, await<ResultAPI> { cb -> AuthV4.playerDelete(signOutListener(cb)) }.code)
        assertNull(AuthV4.getPlayerInfo())
    }
}
