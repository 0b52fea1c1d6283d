/*
 * Robolectric tests of the maintenance and blacklist popups. Each test gives StandInServer an
 * entry, then triggers one of three things: AuthV4.setup, checkMaintenance or checkBlacklist, or
 * it builds a MaintenanceDialog directly. It then starts the UI screen with openUi, takes the
 * newest dialog from ShadowDialog and checks its type, texts and countdown, moving main-looper
 * time with idleFor. Pressing the main button, or letting the countdown run out, finishes that
 * screen. closeFinished drives the screen to destroyed, and only then is the listener's result
 * awaited with idleUntil. Results are gathered in lists so each test can demand exactly one
 * callback.
 */
package com.galvivo.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestSupport.idleUntil
import com.galvivo.auth.AuthMaintenancePopupDialog
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.AuthV4TestBase
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams.NativeDialogType
import com.gcp.hiveserver.StandInServer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric simulates activities, dialogs and the main looper on the JVM; AuthV4TestBase
 * supplies setup() and guest().
 */
@RunWith(RobolectricTestRunner::class)
class MaintenancePopupTest : AuthV4TestBase() {
    /**
     * requireViewById throws when the dialog's layout has no view with that id, so a missing view
     * fails the test instead of giving null.
     */
    private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()
    /**
     * The cast fails the test when the newest dialog is of another class.
     */
    private fun popup() = ShadowDialog.getLatestDialog() as AuthMaintenancePopupDialog

    /**
     * The list stays empty until the setup listener runs, so a test can check that no result
     * arrives while the popup is up.
     */
    private fun setupResults() = ArrayList<ResultAPI>().also { got ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>) { got += result }
        })
    }

    @Test
    fun setupShowsTheMaintenanceCountdownAndItsMainButtonEndsSetup() {
        // Turns exitEventEnabled on before setup; the quit-button test below leaves it off.
        exitEvents()
        // A remaining_time of 90 seconds is what the timer shows as 00:01:30.
        StandInServer.setMaintenance(StandInServer.entry("Maintenance", "Back soon", button = "Leave").put("remaining_time", 90))
        val got = setupResults()
        val ui = openUi()
        val popup = popup()
        assertTrue(popup.isShowing)
        assertEquals(NativeDialogType.DEFAULT, popup.dialogType)
        assertEquals("Maintenance", popup.text(R.id.hive_default_popup_dialog_title))
        // Only the end is checked: the server's message follows a blank line after other text.
        assertTrue(popup.text(R.id.hive_default_popup_dialog_message).endsWith("\n\nBack soon"))
        assertEquals("Leave", popup.text(R.id.hive_default_popup_dialog_main_button))
        val timer = popup.text(R.id.hive_default_popup_dialog_timer)
        assertEquals("Time left 00:01:30", timer)
        // The countdown ticks on the main looper, so two seconds of looper time take 90 to 88,
        // shown as 00:01:28.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Time left 00:01:28", popup.text(R.id.hive_default_popup_dialog_timer))
        // Setup does not report while the popup is showing.
        assertTrue(got.isEmpty())

        popup.requireViewById<View>(R.id.popup_button_main_button).performClick()
        // The setup result is awaited only after the finished screen is destroyed.
        ui.closeFinished()
        idleUntil { got.isNotEmpty() }
        assertFalse(popup.isShowing)
        // single() also fails if the listener ran more than once.
        assertTrue(got.single().isSuccess)
    }

    @Test
    fun withExitEventsOffTheQuitButtonFinishesThePopupsScreenAndTheGame() {
        assertTrue(setup().first.isSuccess)
        StandInServer.setMaintenance(StandInServer.entry("Maintenance", "Closed", action = 2, button = "Quit game"))
        val got = ArrayList<ResultAPI>()
        AuthV4.checkMaintenance(true, object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) { got += result }
        })
        // Kept so that its isFinishing can be checked after the popup's screen closes.
        val game = HiveActivity.recentActivity!!
        val ui = openUi()
        popup().requireViewById<View>(R.id.popup_button_main_button).performClick()
        ui.closeFinished()
        // The quit button finishes the game's activity as well, yet the check still reports
        // success.
        assertTrue(game.isFinishing)
        idleUntil { got.isNotEmpty() }
        assertTrue(got.single().isSuccess)
    }

    @Test
    fun aCountdownPopupBuiltOnAStartedActivityShowsAndOneThatCannotBeBuiltIsNotShown() {
        val model = MaintenanceDialog.MaintenanceModel("Maintenance", "Back soon", button = "OK",
            action = MaintenanceActionType.DONE, url = "", remainingTime = 90)
        val listener = object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {}
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType) {}
        }
        // One second of looper time takes 90 to 89, shown as 00:01:29.
        MaintenanceDialog(HiveActivity.recentActivity!!, model, listener).show()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val popup = popup()
        assertTrue(popup.isShowing)
        assertEquals("Time left 00:01:29", popup.text(R.id.hive_default_popup_dialog_timer))

        // This is a plain Activity, not a HiveActivity. The dialog for it must not appear, so the
        // newest dialog must still be the first popup.
        MaintenanceDialog(Robolectric.buildActivity(Activity::class.java).setup().get(), model, listener).show()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(popup, popup())
    }

    @Test
    fun theCountdownRunningOutClosesThePopup() {
        exitEvents()
        // With 2 seconds left, four seconds of looper time run past the end, so the popup closes
        // without any button press.
        StandInServer.setMaintenance(StandInServer.entry("Maintenance", "Back soon").put("remaining_time", 2))
        val got = setupResults()
        val ui = openUi()
        val popup = popup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(popup.isShowing)
        ui.closeFinished()
        idleUntil { got.isNotEmpty() }
        assertTrue(got.single().isSuccess)
    }

    @Test
    fun aBlacklistedPlayersPopupIsTheBlacklistTypeWithoutCountdown() {
        exitEvents()
        val player = guest()
        // The entry carries a plain message, an HTML message and a remaining_time, yet the popup
        // shows none of the countdown.
        StandInServer.blacklistPlayer(player.playerId, StandInServer.entry("Blocked", "plain").put("remaining_time", 60)
            .put("html_message", "<b>Banned</b> for cheating"))
        val got = ArrayList<ResultAPI>()
        AuthV4.checkBlacklist(true, object : AuthV4.AuthV4MaintenanceListener {
            override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) { got += result }
        })
        val ui = openUi()
        val popup = popup()
        assertEquals(NativeDialogType.BLACKLIST, popup.dialogType)
        assertEquals("Blocked", popup.text(R.id.hive_default_popup_dialog_title))
        // The HTML message is shown with its markup rendered, and the plain message "plain" is not
        // used.
        assertEquals("Banned for cheating", popup.text(R.id.hive_default_popup_dialog_message))
        assertEquals(View.GONE, popup.requireViewById<View>(R.id.hive_default_popup_dialog_timer_area).visibility)

        popup.requireViewById<View>(R.id.popup_button_main_button).performClick()
        ui.closeFinished()
        idleUntil { got.isNotEmpty() }
        // A blacklisted player gets the BLACKLIST code instead of success.
        assertEquals(ResultAPI.BLACKLIST, got.single().code)
    }
}
