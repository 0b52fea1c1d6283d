/*
 * Checks the Google provider adapter both directly and through AuthV4, using the device account
 * set on GoogleSignInStandIn. login, logout and profile wrap the adapter's own listener calls with
 * await, so each returns its ResultAPI. The first test covers sign-in, silent re-login, sign-out,
 * and the calls that must fail after sign-out. The second covers sign-in with no device account
 * and the friends list, which Google does not support.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4TestBase
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderGetProfileListener
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderLoginListener
import com.galvivo.authv4.provider.AuthV4ProviderAdapter.ProviderLogoutListener
import com.galvivo.idp.google.GoogleSignInStandIn
import com.galvivo.idp.interfaces.GoogleSignIn.GoogleAccount
import com.gcp.hiveserver.StandInServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderGoogleTest : AuthV4TestBase() {
    /**
     * A getter reads the registry on every access, so it returns the current Google adapter rather
     * than one captured when the test instance was built.
     */
    private val google get() = AuthV4ProviderAdapter.getProviderAdapter(ProviderType.GOOGLE)!!

    private fun login() = await<ResultAPI> { cb -> google.login(object : ProviderLoginListener { override fun onProviderLoginListener(result: ResultAPI) = cb(result) }) }
    private fun logout() = await<ResultAPI> { cb -> google.logout(object : ProviderLogoutListener { override fun onProviderLogoutListener(result: ResultAPI) = cb(result) }) }
    private fun profile() = await<ResultAPI> { cb -> google.getProfile(object : ProviderGetProfileListener { override fun onProviderGetProfileListener(result: ResultAPI) = cb(result) }) }

    @Test
    fun googleSignInLinksTheDeviceAccountSilentSignInReusesItAndSignOutForgetsIt() {
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-7", "tok-7", "Gus", "https://img/g-7"))
        assertTrue(setup().first.isSuccess)
        val (result, player) = signIn(ProviderType.GOOGLE)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("g-7", player.providerInfoData[ProviderType.GOOGLE]?.providerUserId)
        // The server-side link is keyed by the string GOOGLE and holds the Google user id.
        assertEquals("g-7", StandInServer.players[player.playerId]?.links?.get("GOOGLE"))
        // The app id in the adapter's provider info matches its idpAppId, and that id must not be
        // null.
        assertEquals(google.myProviderInfo.providerAppId, google.idpAppId)
        assertNotNull(google.idpAppId)
        assertTrue(profile().isSuccess)

        // With the device account removed, the adapter's own login still succeeds and keeps user
        // id g-7 from the earlier sign-in.
        GoogleSignInStandIn.setDeviceAccount(null)
        assertTrue("silent sign-in answers without the device account", login().isSuccess)
        assertEquals("g-7", google.userId)

        // After AuthV4 sign-out the adapter is logged out with an empty user id. A profile request
        // then fails with RESPONSE_FAIL, and a further logout reports the need-sign-in error code.
        assertTrue(signOut().isSuccess)
        assertFalse(google.isLogIn)
        assertEquals("", google.userId)
        assertEquals(ResultAPI.RESPONSE_FAIL, profile().code)
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn, logout().errorCode)
    }

    @Test
    fun withoutADeviceAccountGoogleSignInFailsAndFriendsAreNotSupported() {
        assertTrue(setup().first.isSuccess)
        // With no device account, sign-in fails with the failed-login error code. The returned
        // PlayerInfo has player id 0, and no player is stored.
        val (failed, nobody) = signIn(ProviderType.GOOGLE)
        assertEquals(ResultAPI.RESPONSE_FAIL, failed.code)
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailLogin, failed.errorCode)
        assertEquals(0L, nobody.playerId)
        assertNull(AuthV4.getPlayerInfo())

        // Friends are requested while a guest is signed in. Google answers NOT_SUPPORTED with an
        // empty id map.
        assertTrue(signIn(ProviderType.GUEST).first.isSuccess)
        val friends = await<Pair<ResultAPI, Map<String, Long>>> { cb ->
            AuthV4.getProviderFriendsList(ProviderType.GOOGLE, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>) = cb(result to providerUserIdList)
            })
        }
        assertEquals(ResultAPI.NOT_SUPPORTED, friends.first.code)
        assertTrue(friends.second.isEmpty())
    }
}
