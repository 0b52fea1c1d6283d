/*
 * Drives AuthV4's UI screens through openUi and checks what they show and what they answer. The
 * sign-in and conflict screens list their choices as items, and the test reads and clicks them by
 * text. Web screens are checked through the Robolectric WebView shadow for the loaded URL and the
 * Authorization header. The device-management screen is driven by view ids. Answers collect in
 * signIns or results, and each test idles until they arrive or reads them after the screen has
 * closed.
 */
package com.galvivo.ui

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestSupport.idleUntil
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4TestBase
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.idp.google.GoogleSignInStandIn
import com.galvivo.idp.interfaces.GoogleSignIn.GoogleAccount
import com.gcp.hiveserver.StandInServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthV4ScreensTest : AuthV4TestBase() {
    /**
     * Sign-in listeners return a player with their result, so they get their own list. The other
     * listeners give only a ResultAPI and use results.
     */
    private val signIns = ArrayList<Pair<ResultAPI, PlayerInfo>>()
    private val results = ArrayList<ResultAPI>()
    private val deviceManagement = object : AuthV4.AuthV4ShowDeviceManagementListener {
        override fun onAuthV4ShowDeviceManagement(result: ResultAPI) { results += result }
    }
    /**
     * Clicks the view with this id. requireViewById throws if the screen has no such view.
     */
    private fun HiveUiActivity.tap(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun signInScreenListsTheProvidersAndAPickSignsInWithIt() {
        assertTrue(setup().first.isSuccess)
        AuthV4.showSignIn(signInListener { signIns += it })
        val ui = openUi()
        // The screen lists GUEST and GOOGLE, then Cancel. Picking guest signs in and makes the
        // returned player the current one.
        assertEquals(listOf("Sign in with GUEST", "Sign in with GOOGLE", "Cancel"), ui.get().items().map { it.text.toString() })
        ui.get().click("Sign in with GUEST")
        ui.closeFinished()
        idleUntil { signIns.isNotEmpty() }
        assertTrue(signIns.single().first.isSuccess)
        assertEquals(signIns.single().second.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun conflictScreenShowsBothPlayersAndAPickSelectsIt() {
        GoogleSignInStandIn.setDeviceAccount(GoogleAccount("g-1", "g-token", "Gina", "https://img/g-1"))
        val first = guest()
        // The Google account is linked to the first guest, so connecting it again for a second
        // guest answers CONFLICT_PLAYER.
        assertTrue(await<ResultAPI> { cb -> AuthV4.connect(ProviderType.GOOGLE, connected(cb)) }.isSuccess)
        assertTrue(signOut().isSuccess)
        Property.INSTANCE.removeValue(AuthV4Keys.DID)
        val second = guest()
        assertEquals(ResultAPI.CONFLICT_PLAYER, await<ResultAPI> { cb -> AuthV4.connect(ProviderType.GOOGLE, connected(cb)) }.code)

        // The current player's map carries game_data, so its item gets a "level: 3" line. The
        // linked player's map has none, so its item is the bare label. Picking the linked item
        // makes the first player current.
        AuthV4.showConflictSelection(mapOf("player_id" to second.playerId, "game_data" to mapOf("level" to "3")),
            mapOf("player_id" to first.playerId), signInListener { signIns += it })
        val ui = openUi()
        val linked = "Linked player ${first.playerId}"
        assertEquals(listOf("Current player ${second.playerId}\nlevel: 3", linked, "Cancel"), ui.get().items().map { it.text.toString() })
        ui.get().click(linked)
        ui.closeFinished()
        idleUntil { signIns.isNotEmpty() }
        assertTrue(signIns.single().first.isSuccess)
        assertEquals(first.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    private fun connected(cb: (ResultAPI) -> Unit) = object : AuthV4.AuthV4ConnectListener {
        override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) = cb(result)
    }

    @Test
    fun webScreensOpenTheirPageForThePlayerAndAnswerWhenClosed() {
        val player = guest()
        // Each web screen must load its path with appid and player_id and send the player token as
        // Authorization. showProfile uses the id 42 it was given, not the signed-in player's id.
        // The chatbot text "a b" is percent-encoded as a%20b.
        val answer = { r: ResultAPI -> results += r }
        val base = "https://web.example.com/"
        val app = "appid=${ConfigurationImpl.appId}"
        val screens = listOf<Pair<String, () -> Unit>>(
            "${base}profile?$app&player_id=42" to { AuthV4.showProfile(42, object : AuthV4.AuthV4ShowProfileListener { override fun onAuthV4ShowProfile(result: ResultAPI) = answer(result) }) },
            "${base}inquiry?$app&player_id=${player.playerId}" to { AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener { override fun onAuthV4ShowInquiry(result: ResultAPI) = answer(result) }) },
            "${base}inquiry/my?$app&player_id=${player.playerId}" to { AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener { override fun onAuthV4ShowMyInquiry(result: ResultAPI) = answer(result) }) },
            "${base}chatbot?$app&player_id=${player.playerId}&additional_info=a%20b" to { AuthV4.showChatbotInquiry("a b", object : AuthV4.AuthV4ShowChatbotInquiryListener { override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) = answer(result) }) },
            "${base}terms?$app&player_id=${player.playerId}" to { AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener { override fun onAuthV4ShowTerms(result: ResultAPI) = answer(result) }) },
            "${base}adult-confirm?$app&player_id=${player.playerId}" to { AuthV4.showAdultConfirm(object : AuthV4.AuthV4AdultConfirmListener { override fun onAuthV4AdultConfirm(result: ResultAPI) = answer(result) }) })
        for ((url, show) in screens) {
            show()
            val ui = openUi()
            val web = shadowOf(ui.get().window.decorView.all().filterIsInstance<WebView>().single())
            assertEquals(url, web.lastLoadedUrl)
            assertEquals(player.playerToken, web.lastAdditionalHttpHeaders["Authorization"])
            // Close answers code 0 on the first five screens but CANCELED on adult confirmation,
            // as the list checked after the loop requires.
            ui.get().click("Close")
            ui.closeFinished()
        }
        assertEquals(listOf(0, 0, 0, 0, 0, ResultAPI.CANCELED), results.map { it.code })

        // Reopening adult confirmation, the WebView client intercepts the completion URI and
        // returns true, and the screen then finishes with a success answer.
        screens.last().second()
        val ui = openUi()
        val web = ui.get().window.decorView.all().filterIsInstance<WebView>().single()
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "hive://done"))
        ui.closeFinished()
        assertTrue(results.last().isSuccess)
    }

    @Test
    fun deviceManagementConsentRegistersTheDeviceForThePlayer() {
        val player = guest()
        AuthV4.showDeviceManagement(deviceManagement)
        val ui = openUi()
        val screen = ui.get()
        assertEquals("Device management", screen.requireViewById<TextView>(R.id.hive_device_management_title).text.toString())
        // The first tap moves the screen to its consent step. The same button then reads Agree and
        // stays disabled until the check box is tapped.
        screen.tap(R.id.hive_device_management_active_button)
        val agree = screen.requireViewById<TextView>(R.id.hive_device_management_active_button)
        assertEquals("Agree", agree.text.toString())
        assertFalse(agree.isEnabled)
        screen.tap(R.id.hive_device_management_btn_check)
        assertTrue(agree.isEnabled)
        agree.performClick()
        ui.closeFinished()
        idleUntil { results.isNotEmpty() }
        assertTrue(results.single().isSuccess)
        // Consent must have sent addSetInfo as the latest server request, carrying the signed-in
        // player's id.
        val (request, params) = StandInServer.received.last()
        assertEquals("addSetInfo", request)
        assertEquals(player.playerId, params.optLong("player_id"))
    }

    @Test
    fun closingAScreenWithoutAPickAnswersCanceled() {
        // Three ways out without a pick: Cancel on the sign-in screen, cancel on the first
        // device-management step, and cancel after reaching the consent step. Each must answer
        // CANCELED exactly once.
        guest()
        AuthV4.showSignIn(signInListener { results += it.first })
        openUi().apply { get().click("Cancel"); closeFinished() }
        AuthV4.showDeviceManagement(deviceManagement)
        openUi().apply { get().tap(R.id.hive_device_management_cancel_button); closeFinished() }
        AuthV4.showDeviceManagement(deviceManagement)
        openUi().apply {
            get().tap(R.id.hive_device_management_active_button)
            get().tap(R.id.hive_device_management_cancel_button)
            closeFinished()
        }
        assertEquals(List(3) { ResultAPI.CANCELED }, results.map { it.code })
    }
}
