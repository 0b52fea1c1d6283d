/*
 * Runs AuthV4 link and account flows under Robolectric, using helpers from AuthV4TestBase together
 * with StandInServer and GoogleSignInStandIn. Each test starts with device Google account "g-1".
 * It connects and disconnects providers, checks local and server-side links across sign-out and
 * restart, creates a conflict between two guests and settles it by selecting or resolving, and
 * checks the profile, friends, chat token, provider-change, maintenance and blacklist calls.
 */
package com.galvivo.authv4

import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestSupport
import com.galvivo.base.Property
import com.galvivo.idp.google.GoogleSignInStandIn
import com.galvivo.idp.interfaces.GoogleSignIn.GoogleAccount
import com.galvivo.standalone.HiveLifecycle
import com.gcp.hiveserver.StandInServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthV4LinkTest : AuthV4TestBase() {

    /**
     * Every test starts with the device reporting Google user "g-1", so connect(GOOGLE) links that
     * user.
     */
    @Before
    fun googleAccount() = GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-1", "g-token", "Gina", "https://img/g-1"))

    /**
     * The second value is the conflicting player, and it only matters when the result is
     * CONFLICT_PLAYER.
     */
    private fun connect(type: ProviderType) = await<Pair<ResultAPI, PlayerInfo>> { cb ->
        AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) = cb(result to conflictPlayer)
        })
    }

    private fun disconnected(call: (AuthV4.AuthV4DisconnectListener) -> Unit) = await<ResultAPI> { cb ->
        call(object : AuthV4.AuthV4DisconnectListener { override fun onAuthV4Disconnect(result: ResultAPI) = cb(result) })
    }

    private fun maintenance(call: (AuthV4.AuthV4MaintenanceListener) -> Unit) = await<Pair<ResultAPI, List<AuthV4MaintenanceInfo>>> { cb ->
        call(object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>) = cb(result to maintenanceInfo)
        })
    }

    @Test
    fun connectLinksAndDisconnectUnlinksByTypeAndByName() {
        val player = guest()
        assertTrue(connect(ProviderType.GOOGLE).first.isSuccess)
        assertEquals("g-1", AuthV4.getPlayerInfo()?.providerInfoData?.get(ProviderType.GOOGLE)?.providerUserId)
        // The link must appear both in the local player's provider map and on the server under the
        // key "GOOGLE".
        assertEquals("g-1", StandInServer.players[player.playerId]?.links?.get("GOOGLE"))
        assertTrue(await<Pair<ResultAPI, PlayerInfo>> { cb ->
            AuthV4.connectWithAuthKey("key-9", object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) = cb(result to conflictPlayer)
            })
        }.first.isSuccess)
        // An auth key link is stored under ProviderType.CUSTOM, with the key as its user id.
        assertEquals("key-9", AuthV4.getPlayerInfo()?.providerInfoData?.get(ProviderType.CUSTOM)?.providerUserId)

        // A second guest sign-in on this device brings back the links that the server lists.
        assertTrue(signOut().isSuccess)
        val again = signIn(ProviderType.GUEST).second
        // The device ID is unchanged, so the guest sign-in returns the same player, now carrying
        // both links.
        assertEquals(player.playerId, again.playerId)
        assertEquals(setOf(ProviderType.GOOGLE, ProviderType.CUSTOM), again.providerInfoData.keys)
        assertTrue(disconnected { AuthV4.disconnect(ProviderType.GOOGLE, it) }.isSuccess)

        // After a restart, the stored player's links come through signInPlayer: the key's link stands where the connect put it.
        AuthV4Impl.memoryReset()
        assertTrue(setup().first.isSuccess)
        val auto = signIn(ProviderType.AUTO).second
        assertEquals("key-9", auto.providerInfoData[ProviderType.CUSTOM]?.providerUserId)
        // The auth key stays under providerInfoData[CUSTOM], and customProviderInfoData stays
        // empty.
        assertTrue(auto.customProviderInfoData.isEmpty())
        assertTrue(disconnected { AuthV4.disconnectWithName("CUSTOM", it) }.isSuccess)
        assertTrue(AuthV4.getPlayerInfo()!!.isGuest)
        // With both links removed the player is a guest again, and the server keeps no links for
        // it.
        assertTrue(StandInServer.players[player.playerId]!!.links.isEmpty())
        // Disconnecting a type that is not linked is rejected with INVALID_PARAM.
        assertEquals(ResultAPI.INVALID_PARAM, disconnected { AuthV4.disconnect(ProviderType.GOOGLE, it) }.code)
    }

    /** A Google-linked first guest, then a second guest on another device whose connect of that user conflicts: (first, second). */
    private fun conflict(): Pair<PlayerInfo, PlayerInfo> {
        val first = guest()
        assertTrue(connect(ProviderType.GOOGLE).first.isSuccess)
        assertTrue(signOut().isSuccess)
        // Removing the stored DID makes the next guest sign-in count as a new device, which
        // creates a different player.
        Property.INSTANCE.removeValue(AuthV4Keys.DID)
        val second = guest()
        assertNotEquals(first.playerId, second.playerId)

        val (result, conflictPlayer) = connect(ProviderType.GOOGLE)
        // "g-1" is already linked to the first player, so the second player's connect conflicts
        // and returns the first player.
        assertEquals(ResultAPI.CONFLICT_PLAYER, result.code)
        assertEquals(first.playerId, conflictPlayer.playerId)
        return first to second
    }

    @Test
    fun secondGuestConnectingTheSameGoogleUserConflictsAndSelectSettlesIt() {
        val (first, _) = conflict()

        // Choosing the first player signs in as that player, which makes it the current player and
        // the recent account.
        val (selected, chosen) = await { cb -> AuthV4.selectConflict(first.playerId, signInListener(cb)) }
        assertTrue(selected.isSuccess)
        assertEquals(first.playerId, chosen.playerId)
        assertEquals("g-1", AuthV4.getPlayerInfo()?.providerInfoData?.get(ProviderType.GOOGLE)?.providerUserId)
        assertEquals(first.playerId.toString(), HiveLifecycle.getRecentHiveAccount()?.vid)
        // Once the conflict is settled, a second select for the same player is expected to fail.
        assertFalse(await { cb -> AuthV4.selectConflict(first.playerId, signInListener(cb)) }.first.isSuccess)
    }

    @Test
    fun profileFriendsAndChatTokenAnswerForThePlayer() {
        val player = guest()
        val profiles = await { cb ->
            AuthV4.getProfile(arrayListOf(player.playerId), object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>) = cb(profileInfoList)
            })
        }
        assertEquals(player.playerName, profiles.single().playerName)

        val friends = await<ResultAPI> { cb ->
            AuthV4.getProviderFriendsList(ProviderType.GOOGLE, object : AuthV4.AuthV4ProviderFriendsListener {
                override fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>) = cb(result)
            })
        }
        // Google friend lists are expected to return NOT_SUPPORTED.
        assertEquals(ResultAPI.NOT_SUPPORTED, friends.code)

        val (tokenResult, token) = await<Pair<ResultAPI, String>> { cb ->
            AuthV4.getHiveTalkPlusLoginToken(object : AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener {
                override fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String) = cb(resultApi to loginToken)
            })
        }
        assertTrue(tokenResult.isSuccess)
        // The token is expected to start with "talk:", then the player id, then a colon.
        assertTrue(token.startsWith("talk:${player.playerId}:"))
    }

    @Test
    fun anActivityStartTellsTheListenerWhenTheDevicesGoogleAccountIsNoLongerTheLinkedOne() {
        guest()
        assertTrue(connect(ProviderType.GOOGLE).first.isSuccess)
        val seen = ArrayList<AuthV4.ProviderInfo>()
        AuthV4.setProviderChangedListener(object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo) { seen += providerInfo }
        })
        Robolectric.buildActivity(AuthTestActivity::class.java).setup()
        // A single idle is enough here because no callback is expected while the device account
        // still matches the linked "g-1".
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(seen.isEmpty())

        GoogleSignInStandIn.reset()
        // With the device account switched to "g-2", the next activity start should report that
        // account to the listener.
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-2", "t2", "Other", null))
        Robolectric.buildActivity(AuthTestActivity::class.java).setup()
        TestSupport.idleUntil { seen.isNotEmpty() }
        assertEquals("g-2", seen.single().providerUserId)
    }

    @Test
    fun maintenanceAndBlacklistEntriesComeBackUnshown() {
        // The third value from setup is the device ID, which is then put on the blacklist.
        val did = setup().third
        // Maintenance action 3 is expected to map to DONE.
        StandInServer.setMaintenance(StandInServer.entry("Down", "back soon", action = 3))
        StandInServer.blacklistDid(did, StandInServer.entry("Blocked", "no entry"))

        // Going by the test's name, passing false means the entries come back to the listener
        // without being shown.
        val (result, entries) = maintenance { AuthV4.checkMaintenance(false, it) }
        assertTrue(result.isSuccess)
        assertEquals("Down", entries.single().title)
        assertEquals(AuthV4MaintenanceActionType.DONE, entries.single().action)

        val (blocked, block) = maintenance { AuthV4.checkBlacklist(false, it) }
        // A blacklisted device gets a BLACKLIST result along with its entry.
        assertEquals(ResultAPI.BLACKLIST, blocked.code)
        assertEquals("Blocked", block.single().title)
    }

    @Test
    fun resolveKeepsTheCurrentPlayerCheckProviderReadsTheDeviceAndResetForgetsThePlayer() {
        val (_, second) = conflict()
        val resolved = await<ResultAPI> { cb ->
            AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener { override fun onAuthV4ResolveConflict(result: ResultAPI) = cb(result) })
        }
        assertTrue(resolved.isSuccess)
        // Resolving keeps the second player as current, and the server moves the "g-1" link to it.
        assertEquals(second.playerId, AuthV4.getPlayerInfo()?.playerId)
        assertEquals("g-1", StandInServer.players[second.playerId]?.links?.get("GOOGLE"))

        val (checked, device) = await<Pair<ResultAPI, AuthV4.ProviderInfo>> { cb ->
            AuthV4.checkProvider(ProviderType.GOOGLE, object : AuthV4.AuthV4CheckProviderListener {
                override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo) = cb(result to providerInfo)
            })
        }
        assertTrue(checked.isSuccess)
        // checkProvider reports the device's Google account, which is still "g-1".
        assertEquals("g-1", device.providerUserId)

        assertTrue(AuthV4.isAutoSignIn())
        // reset is expected to clear the current player, the auto sign-in state and the recent
        // account.
        AuthV4.reset()
        assertNull(AuthV4.getPlayerInfo())
        assertFalse(AuthV4.isAutoSignIn())
        assertNull(HiveLifecycle.getRecentHiveAccount())
    }
}
