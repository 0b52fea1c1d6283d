/*
 * Calls the auth protocol requests directly against StandInServer and checks how AuthV4Network
 * handles the responses. It maps each server answer to a ResultAPI code and error code, reads
 * blacklist and maintenance entries including their buttons, and rebuilds the provider maps on
 * sign-in. Each test starts with a reset server, and afterwards the Google provider's userId is
 * cleared.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.TestSupport
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.gcp.hiveprotocol.Protocol
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.authv4.AuthV4.AuthV4Response
import com.gcp.hiveprotocol.authv4.Blacklist
import com.gcp.hiveprotocol.authv4.Connect
import com.gcp.hiveprotocol.authv4.Disconnect
import com.gcp.hiveprotocol.authv4.SignIn
import com.gcp.hiveprotocol.authv4.SignInPlayer
import com.gcp.hiveserver.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthV4NetworkTest {
    /**
     * Resetting the server also restores reachable, which the first test sets to false.
     */
    @Before fun setUp() = StandInServer.reset()

    @After fun tearDown() { AuthV4ProviderGoogle.userId = "" }

    /**
     * Builds a request of type T with the given params and Authorization header, runs it to
     * completion on the test thread, and returns it cast back to T.
     */
    private inline fun <reified T : ProtocolRequest> send(token: String?, vararg params: Pair<String, Any?>): T = runBlocking {
        Protocol<T>().apply { params.forEach { setParam(it.first, it.second) }; setHeader("Authorization", token) }.request() as T
    }

    @Test fun serverAnswersMapToTheirResultGroups() {
        val a = send<SignIn>(null, "did" to "d1").response
        val aId = a.data!!.getLong("player_id")
        val aToken = a.header["Authorization"] as String
        val b = send<SignIn>(null, "did" to "d2").response
        val bId = b.data!!.getLong("player_id")
        send<Connect>(b.header["Authorization"] as String, "player_id" to bId, "idp_id" to "GOOGLE", "idp_user_id" to "g1")
        StandInServer.blacklistDid("d3", StandInServer.entry("blocked", "why", action = 1, url = "https://help"))

        // Player b already holds Google user "g1", so player a connecting "g1" conflicts.
        val conflict = send<Connect>(aToken, "player_id" to aId, "idp_id" to "GOOGLE", "idp_user_id" to "g1").response
        val blocked = send<Blacklist>(null, "did" to "d3").response
        // Pairs each raw response with its expected code and error code. A wrong token, a sign-in
        // without a did, and an unreachable server each get their own group.
        val cases = listOf<Pair<AuthV4Response, Pair<Int, Code>>>(
            a to (ResultAPI.SUCCESS to Code.Success),
            conflict to (ResultAPI.CONFLICT_PLAYER to Code.AuthV4ConflictPlayer),
            blocked to (ResultAPI.BLACKLIST to Code.AuthV4UserInBlacklist),
            send<SignInPlayer>("wrong", "player_id" to aId).response to (ResultAPI.INVALID_SESSION to Code.AuthV4InvalidSession),
            send<SignIn>(null).response to (ResultAPI.RESPONSE_FAIL to Code.AuthV4ServerResponseError),
            StandInServer.run { reachable = false; send<SignIn>(null, "did" to "d1").response } to (ResultAPI.NETWORK to Code.AuthV4NetworkError)
        )
        cases.forEach { (response, expected) ->
            val r = with(AuthV4Network) { response.toResultAPI() }
            // The response's text serves as the failure message, so a failing case can be
            // identified.
            assertEquals(response.toString(), expected, r.code to r.errorCode)
        }
        // The conflict data carries the player that holds the link, which is b.
        assertEquals(bId, conflict.data!!.getLong("player_id"))
        val block = with(AuthV4Network) { blocked.getBlacklistData()!! }
        // Blacklist action 1 is expected to map to OPEN_URL, with the entry's url kept.
        assertEquals("blocked" to AuthV4MaintenanceActionType.OPEN_URL, block.title to block.action)
        assertEquals("https://help", block.url)
    }

    @Test fun integrationParsesTheMaintenanceEntries() {
        val more = JSONArray().put(JSONObject().put("action", 1).put("url", "https://more").put("button", "More"))
        // Four entries: one with a timer, one whose button_list is not an array, one with a
        // button, and one with an unknown action and no buttons.
        StandInServer.setMaintenance(
            StandInServer.entry("down", "back soon", seconds = 60),
            StandInServer.entry("bad", "button_list not an array").put("button_list", "x"),
            StandInServer.entry("links", "see", action = 1, url = "https://a").put("button_list", more),
            StandInServer.entry("odd", "unknown action", action = 9).put("button_list", JSONArray())
        )
        val (result, _, list) = runBlocking { AuthV4Network.Provision.integration() }

        assertTrue(result.message, result.isSuccess)
        // The entry with the malformed button_list is expected to be dropped, and the other three
        // keep their order.
        assertEquals(listOf("down", "links", "odd"), list.map { it.title })
        assertEquals(AuthV4MaintenanceActionType.EXIT, list[0].action)
        // A 60-second timer is read back as the time still remaining, so it falls between 1 and
        // 60.
        assertTrue(list[0].remainingTime in 1..60)
        assertNull(list[0].exButtons)
        val button = list[1].exButtons!!.single()
        assertEquals(Triple(AuthV4MaintenanceActionType.OPEN_URL, "https://more", "More"), Triple(button.action, button.url, button.button))
        // The unknown action 9 falls back to DONE, and an empty button list gives null exButtons
        // instead of an empty list.
        assertEquals(AuthV4MaintenanceActionType.DONE, list[2].action)
        assertNull(list[2].exButtons)
    }

    @Test fun signInResponsesCarryTheProviderLists() {
        fun signInIdp(): Pair<ResultAPI, PlayerInfo> {
            var got: Pair<ResultAPI, PlayerInfo>? = null
            AuthV4Network.signInIdp(AuthV4ProviderGoogle, "") { r, _, p -> got = r to p }
            TestSupport.idleUntil { got != null }
            return got!!
        }
        fun signInPlayer(p: PlayerInfo): ResultAPI {
            var got: ResultAPI? = null
            AuthV4Network.signInPlayer(p) { r, _, _ -> got = r }
            TestSupport.idleUntil { got != null }
            return got!!
        }
        // The Google provider here reports "g1", so signInIdp signs in or creates the player
        // linked to that user.
        AuthV4ProviderGoogle.userId = "g1"
        val first = signInIdp().second
        listOf("LINE" to "l1", "MYIDP" to "m1").forEach { (idp, uid) ->
            send<Connect>(first.playerToken, "player_id" to first.playerId, "idp_id" to idp, "idp_user_id" to uid)
        }

        val (result, player) = signInIdp()
        assertTrue(result.isSuccess)
        assertEquals(first.playerId, player.playerId)
        // The known type LINE goes into providerInfoData, while the unknown "MYIDP" ends up in
        // customProviderInfoData.
        assertEquals(setOf(ProviderType.GOOGLE, ProviderType.LINE), player.providerInfoData.keys)
        assertEquals("m1", player.customProviderInfoData["MYIDP"]!!.providerUserId)

        // A local-only FACEBOOK entry and a LINE link removed on the server should both disappear
        // after signInPlayer, which replaces the maps with the server's lists.
        player.providerInfoData[ProviderType.FACEBOOK] = ProviderInfo(ProviderType.FACEBOOK, "f1")
        send<Disconnect>(player.playerToken, "player_id" to player.playerId, "idp_id" to "LINE", "idp_user_id" to "l1")
        assertTrue(signInPlayer(player).isSuccess)
        assertEquals(mapOf(ProviderType.GOOGLE to "g1"), player.providerInfoData.mapValues { it.value.providerUserId })
        assertEquals(setOf("MYIDP"), player.customProviderInfoData.keys)

        val stale = PlayerInfo().apply { playerId = player.playerId; playerToken = "old"; providerInfoData[ProviderType.LINE] = ProviderInfo(ProviderType.LINE, "l1") }
        // A rejected session returns INVALID_SESSION and leaves the player's maps as they were.
        assertEquals(ResultAPI.INVALID_SESSION, signInPlayer(stale).code)
        assertEquals(setOf(ProviderType.LINE), stale.providerInfoData.keys)
    }
}
