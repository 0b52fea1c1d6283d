/*
 * Builds the AuthV4 screens: provider pick, conflict pick, the SDK's web pages and the
 * device-management guide and consent, each on a HiveUiActivity launched through open. open keeps
 * one pending outcome. A screen's end(action) stores the action and finishes the activity, and
 * onFinish then runs that action, or the screen's closed callback if none was stored, so a pick
 * and a plain close share one exit. Web screens build their URL from the configured base, the app
 * id and a player id, and send the player's token as an Authorization header. Player data comes
 * from AuthV4Impl and settings from ConfigurationImpl.
 */
package com.galvivo.authv4

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
import com.galvivo.ui.Util
import com.galvivo.ui.databinding.HiveDeviceManagementA1SubscriptionGuideBinding
import com.galvivo.ui.databinding.HiveDeviceManagementA2CollectionPersonalInformationBinding
import com.galvivo.ui.databinding.HiveDeviceManagementA3SpinnerItemBinding

/**
 * The AuthV4 screens, each on a HiveUiActivity. A screen answers its listener once, when it closes: with what
 * was picked, or CANCELED when closed without a pick.
 */
internal object AuthV4Screens {
    /** Settings key: base URL of the SDK's web pages (profile, inquiry, inquiry/my, chatbot, terms, adult-confirm). */
    const val WEB_BASE_URL = "authv4.webBaseUrl"
    /** A web page ends its screen as done by loading a URL of this scheme. */
    const val DONE_SCHEME = "hive"

    /**
     * Built fresh at each call. The sign-in, conflict, device-management and adult-confirm screens
     * give this answer when they close without a pick; the other web pages answer success instead.
     */
    private fun canceled() = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "closed")

    /** Opens a screen drawn by [build]; its `end(action)` closes it and runs action, closing otherwise runs [closed]. */
    private fun open(closed: () -> Unit, build: (HiveUiActivity, end: (() -> Unit) -> Unit) -> Unit) {
        // Null until end is called. end sets it before calling finish, so onFinish sees it and
        // runs the stored action in place of closed.
        var outcome: (() -> Unit)? = null
        val recent = HiveActivity.recentActivity
        // The new screen follows the most recent activity's orientation, locked to sensor portrait
        // or sensor landscape.
        val orientation = if (Util.isPortrait(recent)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Inside the setup lambda, onFinish is attached before build runs, so a finish from inside
        // build still reaches the outcome logic.
        val launched = HiveUiActivity.launch(recent, Intent().putExtra(HiveUiActivity.ORIENTATION, orientation)) { activity ->
            activity.onFinish = { (outcome ?: closed)() }
            build(activity) { action ->
                outcome = action
                activity.finish()
            }
        }
        // When launch reports false, no activity exists to finish, so closed runs here and the
        // listener is still answered.
        if (!launched) closed()
    }

    /**
     * Padding is 16dp converted to pixels; for example, density 3.0 gives 48px. The title is bold
     * at 18sp. The list is wrapped in a ScrollView and set as the activity's content, and callers
     * add rows to the returned list.
     */
    private fun HiveUiActivity.column(title: Int, message: Int? = null): LinearLayout {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        list.addView(TextView(this).apply { setText(title); textSize = 18f; setTypeface(typeface, Typeface.BOLD) })
        message?.let { list.addView(TextView(this).apply { setText(it) }) }
        setContentView(ScrollView(this).apply { addView(list) })
        return list
    }

    /**
     * Inflates with attachToRoot true, so the row is already added to list; the returned view is
     * only for further setup.
     */
    private fun item(list: LinearLayout, text: String, onClick: () -> Unit): TextView =
        HiveDeviceManagementA3SpinnerItemBinding.inflate(LayoutInflater.from(list.context), list, true).root.apply {
            this.text = text
            setOnClickListener { onClick() }
        }

    /**
     * One row per provider from getIdpList. A pick ends the screen and then passes the same
     * listener on to AuthV4Impl.signIn, so this screen itself does not answer it. The cancel row
     * only finishes, which answers CANCELED.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) =
        open({ listener?.onAuthV4SignIn(canceled(), AuthV4.PlayerInfo()) }) { activity, end ->
            val list = activity.column(R.string.hive_sign_in_title)
            AuthV4Impl.getIdpList().forEach { type ->
                item(list, activity.getString(R.string.hive_sign_in_with, type.value)) { end { AuthV4Impl.signIn(type, listener) } }
            }
            item(list, activity.getString(R.string.hive_cancel)) { activity.finish() }
        }

    /**
     * A side is skipped when its map is null or has no id that parses as a Long, so the screen may
     * show only the cancel row. A pick ends the screen and passes that side's id to selectConflict
     * with the same listener.
     */
    fun showConflictSelection(cur: Map<String, Any?>?, conflict: Map<String, Any?>?, listener: AuthV4.AuthV4SignInListener?) =
        open({ listener?.onAuthV4SignIn(canceled(), AuthV4.PlayerInfo()) }) { activity, end ->
            val list = activity.column(R.string.hive_conflict_title, R.string.hive_conflict_message)
            listOf(R.string.hive_conflict_current to cur, R.string.hive_conflict_other to conflict).forEach { (label, data) ->
                if (data == null) return@forEach
                // player_id is tried before playerId. For example, "42" or 42 gives 42L, while
                // 42.0 becomes the text "42.0", does not parse, and drops the side.
                val id = (data["player_id"] ?: data["playerId"])?.toString()?.toLongOrNull() ?: return@forEach
                // Both id keys are removed before describe so the id is not listed twice. A nested
                // map adds its own lines without a line for its key; for example, level 3 plus
                // game_data holding coins 10 gives the lines "level: 3" and "coins: 10".
                val text = activity.getString(label, id.toString()) + describe(data.filterKeys { it != "player_id" && it != "playerId" })
                item(list, text) { end { AuthV4Impl.selectConflict(id, listener) } }
            }
            item(list, activity.getString(R.string.hive_cancel)) { activity.finish() }
        }

    /** One line per value; a nested map (e.g. game_data) gives its own lines. */
    private fun describe(data: Map<*, *>): String = data.entries.joinToString("") { (k, v) ->
        if (v is Map<*, *>) describe(v) else "\n$k: $v"
    }

    /**
     * The given playerId replaces the signed-in player's id in the URL. As with the inquiry,
     * chatbot and terms pages, closing without a done load still answers success.
     */
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) =
        web("profile", playerId) { listener?.onAuthV4ShowProfile(it) }

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) = web("inquiry") { listener?.onAuthV4ShowInquiry(it) }

    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) = web("inquiry/my") { listener?.onAuthV4ShowMyInquiry(it) }

    /**
     * additionalInfo goes into the URL as the additional_info query parameter, encoded by
     * Uri.Builder.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) =
        web("chatbot", extra = additionalInfo) { listener?.onAuthV4ShowChatbotInquiry(it) }

    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) = web("terms") { listener?.onAuthV4ShowTerms(it) }

    /** Confirmed only when the page ends itself as done; closing it otherwise answers CANCELED. */
    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) =
        web("adult-confirm", mustFinish = true) { listener?.onAuthV4AdultConfirm(it) }

    /**
     * A WebView on [page] under the configured base URL, for [playerId] (the signed-in player unless given),
     * sent with the player's token as Authorization.
     */
    private fun web(page: String, playerId: Long? = null, extra: String? = null, mustFinish: Boolean = false, answer: (ResultAPI) -> Unit) {
        // Without a base URL in settings, this answers INVALID_PARAM at once and opens nothing.
        val base = ConfigurationImpl.value(WEB_BASE_URL) ?: return answer(
            ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4WebViewError, "no $WEB_BASE_URL in ${ConfigurationImpl.FILE}"))
        val player = AuthV4Impl.getPlayerInfo()
        // Trailing slashes are trimmed so the join has exactly one slash; for example, a base
        // ending in "/web/" with page "terms" gives ".../web/terms".
        val uri = Uri.parse(base.trimEnd('/') + "/" + page).buildUpon().appendQueryParameter("appid", ConfigurationImpl.appId)
        (playerId ?: player?.playerId)?.let { uri.appendQueryParameter("player_id", it.toString()) }
        extra?.let { uri.appendQueryParameter("additional_info", it) }
        val url = uri.build().toString()
        // Closed without a done load, this answers CANCELED when mustFinish is set and success
        // otherwise.
        open({ answer(if (mustFinish) canceled() else ResultAPI()) }) { activity, end ->
            val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val webView = WebView(activity)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = object : WebViewClient() {
                @Suppress("OVERRIDE_DEPRECATION")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Loads of any other scheme return false and continue in the WebView. A hive:
                    // URL is not loaded; it ends the screen with success instead.
                    if (Uri.parse(url).scheme != DONE_SCHEME) return false
                    end { answer(ResultAPI()) }
                    return true
                }
            }
            // Height 0 with weight 1 lets the WebView fill whatever space the close row leaves.
            layout.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            item(layout, activity.getString(R.string.hive_close)) { activity.finish() }
            activity.setContentView(layout)
            // The token is sent as-is as the Authorization header, and only when it is not blank;
            // otherwise no extra headers are sent.
            webView.loadUrl(url, player?.playerToken?.takeIf { it.isNotBlank() }?.let { mapOf("Authorization" to it) } ?: emptyMap())
        }
    }

    /** The guide, then the consent; agreeing registers this device for the signed-in player. */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        // When no player is signed in, this answers INVALID_SESSION directly and opens no screen.
        val player = AuthV4Impl.getPlayerInfo() ?: return listener.onAuthV4ShowDeviceManagement(
            ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, "not signed in"))
        open({ listener.onAuthV4ShowDeviceManagement(canceled()) }) { activity, end ->
            val guide = HiveDeviceManagementA1SubscriptionGuideBinding.inflate(activity.layoutInflater)
            guide.hiveDeviceManagementCancelButton.setOnClickListener { activity.finish() }
            guide.hiveDeviceManagementActiveButton.setOnClickListener {
                val consent = HiveDeviceManagementA2CollectionPersonalInformationBinding.inflate(activity.layoutInflater)
                with(consent) {
                    // The details start hidden, and the more button toggles them.
                    hiveDeviceManagementContentLayout.visibility = View.GONE
                    hiveDeviceManagementBtnMore.setOnClickListener {
                        hiveDeviceManagementContentLayout.visibility =
                            if (hiveDeviceManagementContentLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    }
                    // The agree button's enabled state follows the check's selection, so agreeing
                    // needs the box ticked. A tap on the box itself is forwarded here, so both
                    // paths toggle exactly once.
                    hiveDeviceManagementCheckLayout.setOnClickListener {
                        hiveDeviceManagementBtnCheck.isSelected = !hiveDeviceManagementBtnCheck.isSelected
                        hiveDeviceManagementActiveButton.isEnabled = hiveDeviceManagementBtnCheck.isSelected
                    }
                    hiveDeviceManagementBtnCheck.setOnClickListener { hiveDeviceManagementCheckLayout.performClick() }
                    // Disabled until the box is checked.
                    hiveDeviceManagementActiveButton.isEnabled = false
                    hiveDeviceManagementCancelButton.setOnClickListener { activity.finish() }
                    hiveDeviceManagementActiveButton.setOnClickListener {
                        // Disabled on tap so a second tap cannot send addSetInfo again while the
                        // first is pending. The screen then ends with whatever result addSetInfo
                        // gives, whether it succeeded or not.
                        it.isEnabled = false
                        AuthV4Network.Provision.addSetInfo(player, true) { result, _ ->
                            end { listener.onAuthV4ShowDeviceManagement(result) }
                        }
                    }
                }
                activity.setContentView(consent.root)
            }
            activity.setContentView(guide.root)
        }
    }
}
