/*
 * Runs AuthV4's flows: setup; sign-in by stored player, guest, provider or auth key; sign-out and
 * delete; provider links and conflicts; profile and token queries; and maintenance and blacklist
 * checks. The Callback functions at the bottom are the parsers handed to each protocol request;
 * each turns a raw response into a ResultAPI plus typed values. State lives in private fields: the
 * signed-in player, a pending link conflict and the provider list from setup. Sign-in first needs
 * setup to have saved a did.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import com.gcp.hivecore.HiveKeys
import com.gcp.hiveprotocol.Protocol
import com.gcp.hiveprotocol.authv4.Blacklist
import com.gcp.hiveprotocol.authv4.Connect
import com.gcp.hiveprotocol.authv4.CustomAuthConnect
import com.gcp.hiveprotocol.authv4.CustomAuthSignInIdp
import com.gcp.hiveprotocol.authv4.Disconnect
import com.gcp.hiveprotocol.authv4.GetAuthIdp
import com.gcp.hiveprotocol.authv4.GetAuthIdpToken
import com.gcp.hiveprotocol.authv4.GetHiveTalkPlusLoginToken
import com.gcp.hiveprotocol.authv4.GetIdpUid
import com.gcp.hiveprotocol.authv4.GetPolicy
import com.gcp.hiveprotocol.authv4.IsGamerId
import com.gcp.hiveprotocol.authv4.PlayerDelete
import com.gcp.hiveprotocol.authv4.SelectIdp
import com.gcp.hiveprotocol.authv4.SignIn
import com.gcp.hiveprotocol.authv4.SignInIdp
import com.gcp.hiveprotocol.authv4.SignInPlayer
import com.gcp.hiveprotocol.membership.GetSession
import com.gcp.hiveprotocol.profileapi.GetPlayer
import com.gcp.hiveprotocol.profileapi.Upload
import com.gcp.hiveprotocol.profileapi.UploadFile
import com.gcp.hiveprotocol.provision.AddSetInfo
import com.gcp.hiveprotocol.provision.GetMaintenance
import com.gcp.hiveprotocol.provision.GetWhitelistDomain
import com.gcp.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The auth flows behind AuthV4: each call goes through AuthV4Network and answers its listener once,
 * on the main thread. The signed-in player is kept in memory and, serialized, in Property.
 */
object AuthV4Impl {
    /**
     * Property key for the serialized player; isAutoSignIn and AUTO sign-in read it back through
     * storedPlayer.
     */
    private const val KEY_PLAYER_INFO = "authv4.player.info"

    /**
     * The signed-in player, or null when signed out; sign-in paths refuse to start while it is
     * set, and most other calls refuse while it is null.
     */
    private var player: PlayerInfo? = null
    /**
     * The providers from the last successful setup; memoryReset clears it.
     */
    private var idpList: List<ProviderType> = emptyList()
    /**
     * Set only when a connect returns CONFLICT_PLAYER: the player that already owns the link, and
     * that link. selectConflict needs it and clears it on success; signedOut and memoryReset also
     * clear it, and a newer conflict replaces it.
     */
    private var conflict: Pair<PlayerInfo, ProviderInfo>? = null
    /**
     * When set, onStart checks the signed-in player's links against the device's provider accounts
     * on every start.
     */
    private var providerChangedListener: AuthV4.AuthV4CheckProviderListener? = null
    private var facebookPermission: List<String> = emptyList()

    /**
     * Every local refusal goes through this helper, so each one also leaves a warning with its
     * message in the log.
     */
    private fun fail(code: Int, errorCode: ResultAPI.Code, msg: String) = ResultAPI(code, errorCode, msg).also { LoggerImpl.w(AuthV4.TAG, "[AuthV4Impl] $msg") }
    /**
     * The two most common refusals: no signed-in player gives INVALID_SESSION, and a provider with
     * no adapter or no link gives INVALID_PARAM.
     */
    private fun notSignedIn() = fail(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, "no signed-in player")
    private fun badProvider(type: Any?) = fail(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "provider not available: $type")
    /**
     * Posts to the main looper even when already on the main thread, so the block always runs
     * later and never inline.
     */
    private fun onMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
    /**
     * The device id saved by setup; a missing value becomes an empty string, and signInBlocked
     * refuses sign-in while it is empty.
     */
    private fun did() = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
    /**
     * Reads storage on every call instead of caching, so removing the key takes effect at once.
     */
    private fun storedPlayer() = PlayerInfo.deserialize(Property.INSTANCE.getValue(KEY_PLAYER_INFO))

    private fun store(p: PlayerInfo) {
        // Writes only while p is still the in-memory player, so a callback that finishes after
        // sign-out, or after another player signed in, doesn't put an old player back into
        // storage.
        if (player === p) Property.INSTANCE.setValue(KEY_PLAYER_INFO, p.serialize())
    }

    private fun signedIn(p: PlayerInfo) {
        // player must be set before store, or store's identity check would skip the write.
        player = p
        store(p)
        HiveLifecycle.signIn(HiveLifecycle.HiveAccount(p.did, p.playerId.toString(), null))
    }

    private fun signedOut() {
        // Clears memory, storage and any pending conflict before HiveLifecycle is told about the
        // sign-out.
        player = null
        conflict = null
        Property.INSTANCE.removeValue(KEY_PLAYER_INFO)
        HiveLifecycle.signOut()
    }

    // ---- setup and state ----

    fun setup(listener: AuthV4.AuthV4SetupListener?) {
        // Network work runs on an IO coroutine; every step that touches state or the listener is
        // posted back through onMain.
        CoroutineScope(Dispatchers.IO).launch {
            // Unpacks the integration call into its result, the raw response and the list of
            // maintenance entries.
            val (integrationResult, integration, maintenance) = AuthV4Network.Provision.integration()
            if (integrationResult.isSuccess) {
                // A non-blank did from the response is saved; a blank or missing one leaves any
                // earlier did in place.
                integration.response.data?.optString("did")?.takeIf { it.isNotBlank() }?.let { Property.INSTANCE.setValue(AuthV4Keys.DID, it) }
                AuthV4Verifier.checkDownload(true)
            }
            // The provider list is fetched only after a successful integration; in its triple, the
            // first value is the result and the third is the provider list.
            val idp = if (integrationResult.isSuccess) AuthV4Network.idp() else null
            onMain {
                // finish reports the provider-list result if one was fetched, and otherwise the
                // integration result. The auto-sign-in flag is true only on success with a stored
                // player, and HiveLifecycle.setupFinished runs only on success, after the
                // listener.
                val finish = {
                    val result = idp?.first ?: integrationResult
                    if (result.isSuccess) idpList = idp?.third ?: emptyList()
                    listener?.onAuthV4Setup(result, result.isSuccess && isAutoSignIn(), did(), ArrayList(idpList))
                    if (result.isSuccess) HiveLifecycle.setupFinished()
                }
                // Even after a failed integration, the first maintenance entry (and only that one)
                // is shown, and finish waits until the popup's activity closes; with no entries,
                // finish runs at once.
                maintenance.firstOrNull()?.let {
                    showDialog(getMaintenanceModel(it, null, MaintenanceDialog.MaintenanceDialogType.DEFAULT), finish)
                } ?: finish()
            }
        }
    }

    /**
     * True whenever a serialized player is stored, even when no player is signed in in memory.
     */
    fun isAutoSignIn(): Boolean = storedPlayer() != null

    /**
     * Returns the live object that connect, disconnect and selectConflict later change in place,
     * not a copy.
     */
    fun getPlayerInfo(): PlayerInfo? = player

    /**
     * A copy, so callers can't change the stored list.
     */
    fun getIdpList(): List<ProviderType> = idpList.toList()

    /**
     * Unlike memoryReset, this also removes the stored player, so isAutoSignIn turns false.
     */
    fun reset() {
        memoryReset()
        Property.INSTANCE.removeValue(KEY_PLAYER_INFO)
        HiveLifecycle.reset()
    }

    /**
     * Leaves storage alone, so a later AUTO sign-in can still bring the player back.
     */
    fun memoryReset() {
        player = null
        idpList = emptyList()
        conflict = null
    }

    /**
     * Runs only when a listener is set and a player is signed in. For each linked provider whose
     * adapter is already logged in, it logs in again and reports to the listener when the device
     * account's user id differs from the linked one. Adapters that aren't logged in are skipped,
     * and login failures are ignored.
     */
    fun onStart(activity: Activity) {
        val listener = providerChangedListener ?: return
        player?.providerInfoData?.forEach { (type, linked) ->
            val adapter = AuthV4ProviderAdapter.getProviderAdapter(type)?.takeIf { it.isLogIn } ?: return@forEach
            withProvider(adapter, {}) {
                if (it.userId != linked.providerUserId) listener.onDeviceProviderInfo(ResultAPI(), ProviderInfo(type, it.userId, it.idpAppId))
            }
        }
    }

    fun onStop(activity: Activity) {
        // Saves the in-memory player when the activity stops, so links changed since sign-in are
        // kept in storage.
        player?.let { store(it) }
    }

    // ---- sign-in, sign-out, delete ----

    private fun signInAnswer(listener: AuthV4.AuthV4SignInListener?): (ResultAPI, PlayerInfo?) -> Unit = { r, p -> listener?.onAuthV4SignIn(r, p ?: PlayerInfo()) }

    /** Answers and returns true when no sign-in may start: setup not done, or a player already signed in. */
    private fun signInBlocked(answer: (ResultAPI, PlayerInfo?) -> Unit): Boolean {
        // With no did, setup hasn't finished. Otherwise a signed-in player is answered with
        // AUTHORIZED together with that player; the let yields Unit after answering, so return
        // false is reached only when nobody is signed in.
        if (did().isEmpty()) answer(fail(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4InvalidSession, "setup first"), null)
        else player?.let { answer(fail(ResultAPI.AUTHORIZED, ResultAPI.Code.AuthV4AlreadyAuthorized, "already signed in"), it) } ?: return false
        return true
    }

    /** The answer of a sign-in that, on success, makes the player the signed-in one. */
    private fun signInFinish(answer: (ResultAPI, PlayerInfo?) -> Unit): (ResultAPI, PlayerInfo?) -> Unit = { r, p ->
        if (r.isSuccess && p != null) signedIn(p)
        answer(r, p)
    }

    /**
     * answer reports a failure without touching state; finish also makes the player the signed-in
     * one on success. The blocked check runs before any provider login starts.
     */
    fun signIn(type: ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        val answer = signInAnswer(listener)
        val finish = signInFinish(answer)
        if (signInBlocked(answer)) return
        when (type) {
            // AUTO signs in the stored player again; with nothing stored, it fails with
            // INVALID_PARAM and an invalid-session code.
            ProviderType.AUTO -> storedPlayer()?.let { stored ->
                AuthV4Network.signInPlayer(stored) { r, _, p -> finish(r, p) }
            } ?: answer(fail(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidSession, "no stored player"), null)
            // A guest sign-in passes null as the provider.
            ProviderType.GUEST -> AuthV4Network.signIn(null) { r, _, p -> finish(r, p) }
            else -> AuthV4ProviderAdapter.getProviderAdapter(type)?.let { adapter ->
                withProvider(adapter, { answer(it, null) }) {
                    // Reached only after the adapter's login succeeds; a failed login is answered
                    // with the adapter's own result, and a type with no adapter gets badProvider.
                    AuthV4Network.signInIdp(it, "") { r, _, p -> finish(r, p) }
                }
            } ?: answer(badProvider(type), null)
        }
    }

    /**
     * A null key is sent as an empty string. The key is first checked with isGamerId, and only a
     * successful check goes on to customAuthSignInIdp, whose success signs the player in through
     * signInFinish.
     */
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val answer = signInAnswer(listener)
        if (signInBlocked(answer)) return
        val key = authKey ?: ""
        AuthV4Network.isGamerId(key) { r, _, _, _ ->
            if (!r.isSuccess) return@isGamerId answer(r, null)
            AuthV4Network.customAuthSignInIdp(key, "") { r2, _, p, _ -> signInFinish(answer)(r2, p) }
        }
    }

    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        // Answers INVALID_SESSION when nobody is signed in; the ?: Unit keeps the early return
        // valid when the listener is null.
        if (player == null) return listener?.onAuthV4SignOut(notSignedIn()) ?: Unit
        // Each logged-in provider adapter is logged out in turn first, and local state is cleared
        // only after the last one answers, whatever their results.
        logoutProviders {
            signedOut()
            listener?.onAuthV4SignOut(ResultAPI())
        }
    }

    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val p = player ?: return listener?.onAuthV4SignOut(notSignedIn()) ?: Unit
        // The server delete comes first. Providers are logged out and local state cleared only
        // when it succeeds; otherwise the failure is passed on and the player stays signed in.
        AuthV4Network.playerDelete(p) { r, _ ->
            if (r.isSuccess) logoutProviders {
                signedOut()
                listener?.onAuthV4SignOut(r)
            } else listener?.onAuthV4SignOut(r)
        }
    }

    /**
     * The default list is built once, at the first call: each provider type whose adapter is
     * logged in. Each logout callback recurses on the rest of the list, so logouts run one after
     * another and done runs when the list is empty. With two adapters, done runs after the second
     * adapter answers, and an empty list calls done at once.
     */
    private fun logoutProviders(adapters: List<AuthV4ProviderAdapter> = ProviderType.values().mapNotNull { AuthV4ProviderAdapter.getProviderAdapter(it) }.filter { it.isLogIn }, done: () -> Unit) {
        val adapter = adapters.firstOrNull() ?: return done()
        adapter.logout(object : AuthV4ProviderAdapter.ProviderLogoutListener {
            override fun onProviderLogoutListener(result: ResultAPI) = logoutProviders(adapters.drop(1), done)
        })
    }

    /**
     * Logs in with the adapter, then calls then on success or failed with the login's result.
     */
    private fun withProvider(adapter: AuthV4ProviderAdapter, failed: (ResultAPI) -> Unit, then: (AuthV4ProviderAdapter) -> Unit) {
        adapter.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
            override fun onProviderLoginListener(result: ResultAPI) = if (result.isSuccess) then(adapter) else failed(result)
        })
    }

    // ---- links and conflicts ----

    private fun connectAnswer(listener: AuthV4.AuthV4ConnectListener?): (ResultAPI, PlayerInfo?) -> Unit = { r, p -> listener?.onAuthV4Connect(r, p ?: PlayerInfo()) }

    /**
     * Needs a signed-in player and a type that has an adapter; the provider login runs before the
     * server link.
     */
    fun connect(type: ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val answer = connectAnswer(listener)
        val p = player ?: return answer(notSignedIn(), null)
        val adapter = type?.let { AuthV4ProviderAdapter.getProviderAdapter(it) } ?: return answer(badProvider(type), null)
        withProvider(adapter, { answer(it, null) }) {
            AuthV4Network.connect(p, it) { r, _, other ->
                val link = ProviderInfo(adapter.idpType, adapter.userId, adapter.idpAppId)
                // On success the link is added to the player's links and stored; on
                // CONFLICT_PLAYER it becomes the pending conflict. other is the conflicting
                // player, or an empty PlayerInfo when none was parsed.
                linked(p, r, other, link) { p.providerInfoData[adapter.idpType] = link }
                answer(r, other)
            }
        }
    }

    /**
     * A null key is sent as an empty string. The provider name in the response decides where the
     * link goes: providerInfoData for a known type, and customProviderInfoData keyed by name
     * otherwise.
     */
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        val answer = connectAnswer(listener)
        val p = player ?: return answer(notSignedIn(), null)
        AuthV4Network.customAuthConnect(p, authKey ?: "") { r, res, other, name ->
            val type = ProviderType.getProviderType(name)
            // On success with a data object, the link is the name plus the response's idp_user_id
            // (empty if that field is absent). Otherwise it is the other player's existing link
            // under that name, or else the name with an empty user id.
            val link = res.response.data?.optString("idp_user_id")?.takeIf { r.isSuccess }?.let { ProviderInfo(name, it) }
                ?: (type?.let { other.providerInfoData[it] } ?: other.customProviderInfoData[name]) ?: ProviderInfo(name, "")
            linked(p, r, other, link) { if (type != null) p.providerInfoData[type] = link else p.customProviderInfoData[name] = link }
            answer(r, other)
        }
    }

    /**
     * Any failure other than a conflict changes nothing here.
     */
    private fun linked(p: PlayerInfo, r: ResultAPI, other: PlayerInfo, link: ProviderInfo, add: () -> Unit) {
        if (r.isSuccess) {
            add()
            store(p)
        } else if (r.code == ResultAPI.CONFLICT_PLAYER) {
            conflict = other to link
        }
    }

    /**
     * Needs a signed-in player and an existing link of that type; that link's stored ProviderInfo
     * is what the server is asked to remove.
     */
    fun disconnect(type: ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        val p = player ?: return listener?.onAuthV4Disconnect(notSignedIn()) ?: Unit
        val info = type?.let { p.providerInfoData[it] } ?: return listener?.onAuthV4Disconnect(badProvider(type)) ?: Unit
        unlink(p, info, listener) { p.providerInfoData.remove(type) }
    }

    /**
     * A name that maps to a known ProviderType goes through the typed overload; any other name is
     * looked up among the custom links.
     */
    fun disconnect(name: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val type = name?.let { ProviderType.getProviderType(it) }
        if (type != null) return disconnect(type, listener)
        val p = player ?: return listener?.onAuthV4Disconnect(notSignedIn()) ?: Unit
        val info = name?.let { p.customProviderInfoData[it] } ?: return listener?.onAuthV4Disconnect(badProvider(name)) ?: Unit
        unlink(p, info, listener) { p.customProviderInfoData.remove(name) }
    }

    /**
     * Local links and storage change only after the server confirms; the listener receives the
     * server's result either way.
     */
    private fun unlink(p: PlayerInfo, info: ProviderInfo, listener: AuthV4.AuthV4DisconnectListener?, remove: () -> Unit) {
        AuthV4Network.disconnect(p, info) { r, _ ->
            if (r.isSuccess) {
                remove()
                store(p)
            }
            listener?.onAuthV4Disconnect(r)
        }
    }

    /**
     * selectedPlayerId must be the signed-in player's id or the conflicting player's id; any other
     * value fails without a request.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val answer = signInAnswer(listener)
        val p = player ?: return answer(notSignedIn(), null)
        val (other, link) = conflict ?: return answer(fail(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ConflictPlayer, "no pending conflict"), null)
        val selected = when (selectedPlayerId) {
            p.playerId -> p
            other.playerId -> other
            else -> return answer(fail(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ConflictPlayer, "not a conflict player: $selectedPlayerId"), null)
        }
        // State changes only on success, and only if the same player is still signed in, because
        // this answer can arrive after a sign-out or a new sign-in.
        AuthV4Network.selectIdp(p, selected, link) { r, _, chosen ->
            if (r.isSuccess && player === p) {
                conflict = null
                // Keeping the current player swaps in the returned object and stores it; choosing
                // the other player signs that player in, which replaces storage and informs
                // HiveLifecycle.
                if (chosen.playerId == p.playerId) {
                    player = chosen
                    store(chosen)
                } else signedIn(chosen)
            }
            answer(r, chosen)
        }
    }

    /**
     * Resolves the conflict by keeping the current player; the listener receives only the result.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        val p = player ?: return listener?.onAuthV4ResolveConflict(notSignedIn()) ?: Unit
        selectConflict(p.playerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo) {
                listener?.onAuthV4ResolveConflict(result)
            }
        })
    }

    // ---- profiles, friends, tokens, providers ----

    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        // A null id list is sent as an empty list.
        AuthV4Network.ProfileApi.getPlayer(playerIdList ?: arrayListOf()) { r, list -> listener?.onAuthV4GetProfile(r, list) }
    }

    /**
     * The adapter's friends are turned into player ids by one getIdpUid request, with the provider
     * user ids joined by commas, so friends a and b are sent as "a,b". A failed or empty friends
     * list is answered with the adapter's result and an empty map, and no request is made.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4.AuthV4ProviderFriendsListener?) {
        val answer: (ResultAPI, Map<String, Long>) -> Unit = { r, map -> listener?.onGetProviderFriendsList(r, providerType, map) }
        val p = player ?: return answer(notSignedIn(), emptyMap())
        val adapter = AuthV4ProviderAdapter.getProviderAdapter(providerType) ?: return answer(badProvider(providerType), emptyMap())
        adapter.getFriends(object : AuthV4ProviderAdapter.ProviderFriendsListener {
            override fun onProviderFriendsListener(result: ResultAPI, friendsProviderUserIdList: ArrayList<String>?) {
                if (!result.isSuccess || friendsProviderUserIdList.isNullOrEmpty()) answer(result, emptyMap())
                else AuthV4Network.getIdpUid(p, providerType, friendsProviderUserIdList.joinToString(",")) { r, _, map -> answer(r, map) }
            }
        })
    }

    fun getHiveTalkPlusLoginToken(listener: AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener) {
        // With no signed-in player, the answer is INVALID_SESSION with an empty token.
        val p = player ?: return listener.onAuthV4GetHiveTalkPlusLoginToken(notSignedIn(), "")
        AuthV4Network.getHiveTalkPlusLoginToken(p) { r, token -> listener.onAuthV4GetHiveTalkPlusLoginToken(r, token) }
    }

    /**
     * A null type falls back to CUSTOM, yet the badProvider message names the type that was
     * passed, null included. After login, it reports the adapter's user id and app id; a failed
     * login reports a ProviderInfo with only the type.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val type = providerType ?: ProviderType.CUSTOM
        val adapter = AuthV4ProviderAdapter.getProviderAdapter(type)
            ?: return listener?.onDeviceProviderInfo(badProvider(providerType), ProviderInfo(type)) ?: Unit
        withProvider(adapter, { listener?.onDeviceProviderInfo(it, ProviderInfo(type)) }) {
            listener?.onDeviceProviderInfo(ResultAPI(), ProviderInfo(type, it.userId, it.idpAppId))
        }
    }

    /**
     * Passing null turns off the check in onStart.
     */
    fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        providerChangedListener = listener
    }

    fun setFacebookPermission(permission: List<String>) {
        // Copied so that later changes to the caller's list don't affect the kept one.
        facebookPermission = permission.toList()
    }

    @Suppress("DEPRECATION")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) = PermissionImpl.requestPermissionViewData(listener)

    // ---- maintenance and blacklist ----

    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // When isShow is set and at least one entry exists, only the first entry is shown, and the
        // listener receives the whole list after the popup closes; otherwise it receives the list
        // at once.
        AuthV4Network.Provision.getMaintenance { r, _, list ->
            val answer = { listener?.onAuthV4Maintenance(r, list) ?: Unit }
            list.firstOrNull()?.takeIf { isShow }?.let {
                showDialog(getMaintenanceModel(it, null, MaintenanceDialog.MaintenanceDialogType.DEFAULT), answer)
            } ?: answer()
        }
    }

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // Checks for the current player, which may be null. With isShow and blacklist info, the
        // response's dialog helper shows it, using an empty listener when none was given;
        // otherwise the listener receives the info as a one-item list, or an empty list.
        AuthV4Network.blacklist(player) { r, res, info ->
            if (isShow && info != null) with(AuthV4Network) {
                res.response.showBlacklistDialog(r, listener ?: object : AuthV4MaintenanceListener {
                    override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>) {}
                })
            } else listener?.onAuthV4Maintenance(r, info?.let { arrayListOf(it) } ?: arrayListOf())
        }
    }

    /**
     * An unknown main action becomes DONE, while an extra button keeps whatever findValue returns
     * for its action.
     */
    fun getMaintenanceModel(info: AuthV4MaintenanceInfo, htmlMessage: String?, dialogType: MaintenanceDialog.MaintenanceDialogType) =
        MaintenanceDialog.MaintenanceModel(
            title = info.title, message = info.message, htmlMessage = htmlMessage, button = info.button,
            action = MaintenanceActionType.findValue(info.action.getValue()) ?: MaintenanceActionType.DONE,
            url = info.url, remainingTime = info.remainingTime, customerButton = info.customerButton, customerLink = info.customerLink,
            startDate = info.startDate, endDate = info.endDate,
            exButtons = info.exButtons?.map { MaintenanceDialog.MaintenanceExtraButton(MaintenanceActionType.findValue(it.action.getValue()), it.url, it.button) },
            dialogType = dialogType
        )

    /**
     * The returned callback shows the popup, and when its activity finishes, gives the listener
     * the result with the blacklist entry.
     */
    fun showBlacklistDialogCallback(model: MaintenanceDialog.MaintenanceModel, blacklist: AuthV4MaintenanceInfo, listener: AuthV4MaintenanceListener, resultApi: ResultAPI): (HiveUiActivity) -> Unit =
        dialogCallback(model) { listener.onAuthV4Maintenance(resultApi, arrayListOf(blacklist)) }

    private fun showDialog(model: MaintenanceDialog.MaintenanceModel, closed: () -> Unit) {
        // The popup activity takes the orientation of the most recent HiveActivity, portrait or
        // landscape, turning with the sensor.
        val orientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // When HiveUiActivity can't be launched, closed runs at once, so the caller's flow still
        // finishes.
        if (!HiveUiActivity.launch(HiveActivity.recentActivity, Intent().putExtra(HiveUiActivity.ORIENTATION, orientation), dialogCallback(model, closed))) closed()
    }

    /** Shows the popup on the HiveUiActivity; [closed] runs once, when that activity finishes. */
    private fun dialogCallback(model: MaintenanceDialog.MaintenanceModel, closed: () -> Unit): (HiveUiActivity) -> Unit = { activity ->
        activity.onFinish = closed
        MaintenanceDialog(activity, model, object : MaintenanceDialog.OnDismissListener {
            // Either kind of dismissal finishes the hosting activity, which fires onFinish and so
            // closed.
            override fun onDismiss(dialog: DialogInterface?) = activity.finish()
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType) = activity.finish()
        }).show()
    }

    // ---- screens (AuthV4Screens) ----

    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) = AuthV4Screens.showSignIn(listener)
    /**
     * Like showSignIn, each show method passes its arguments to AuthV4Screens unchanged.
     */
    fun showConflictSelection(cur: Map<String, Any?>?, conflict: Map<String, Any?>?, listener: AuthV4.AuthV4SignInListener?) = AuthV4Screens.showConflictSelection(cur, conflict, listener)
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) = AuthV4Screens.showProfile(playerId, listener)
    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) = AuthV4Screens.showInquiry(listener)
    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) = AuthV4Screens.showMyInquiry(listener)
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) = AuthV4Screens.showChatbotInquiry(additionalInfo, listener)
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) = AuthV4Screens.showTerms(listener)
    fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) = AuthV4Screens.showAdultConfirm(listener)
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) = AuthV4Screens.showDeviceManagement(listener)

    // ---- response mapping (the callbacks AuthV4Network hands to protocol.request) ----

    /** A player from a data object, its Authorization header and its links (data's own idp plus list). */
    private fun playerFrom(data: JSONObject?, header: Map<String, Any?>?, list: JSONArray?, did: String = did()): PlayerInfo {
        // Throws when data is missing; callers run this inside parsed, which turns the throw into
        // invalid response data.
        val d = data ?: throw IllegalStateException("no player data")
        // player_id is required, because getLong throws without it. The name and image default to
        // empty strings, and the token comes from the Authorization header, or is empty when that
        // header is absent.
        return PlayerInfo(d.getLong("player_id"), d.optString("player_name"), d.optString("player_img_url"),
            header?.get(HiveKeys.KEY_Authorization) as? String ?: "", did, HashMap()).apply {
            (listOf(d) + (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }).forEach {
                val name = it.optString("idp_id")
                val uid = it.optString("idp_user_id")
                val type = ProviderType.getProviderType(name)
                // An entry with a blank name or user id, a user id of -1, or a GUEST or AUTO type
                // is skipped and not kept as a link.
                if (name.isBlank() || uid.isBlank() || uid == "-1" || type == ProviderType.GUEST || type == ProviderType.AUTO) return@forEach
                // A name with no ProviderType is kept among the custom links under that name; a
                // known type also keeps its email. For a repeated type, the later entry wins, so
                // list entries replace data's own.
                if (type == null) customProviderInfoData[name] = ProviderInfo(name, uid)
                else providerInfoData[type] = ProviderInfo(type, uid).apply { providerEmail = it.optString("idp_email") }
            }
        }
    }

    /** The parsed value when [parse] applies and succeeds; a parse failure turns the result into invalid data. */
    private fun <T> parsed(result: ResultAPI, applies: Boolean = result.isSuccess, parse: () -> T): Pair<ResultAPI, T?> =
        if (!applies) result to null
        else try {
            result to parse()
        } catch (e: Exception) {
            // The failure uses RESPONSE_FAIL with the exception text and is logged through fail.
            fail(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invalid response data: $e") to null
        }

    /**
     * The player is parsed only on success; a failed or unparsable response still calls back, with
     * an empty PlayerInfo.
     */
    fun signInCallback(callback: (ResultAPI, SignIn, PlayerInfo) -> Unit): (SignIn) -> Unit = { res ->
        val (r, p) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { playerFrom(res.response.data, res.response.header, res.response.list) }
        callback(r, res, p ?: PlayerInfo())
    }

    /**
     * SignInIdpCallback does the parsing; a null player is replaced with an empty one here.
     */
    fun signInIdpCallback(callback: (ResultAPI, SignInIdp, PlayerInfo) -> Unit): (SignInIdp) -> Unit =
        SignInIdpCallback { r, res, p -> callback(r, res, p ?: PlayerInfo()) }

    fun signInPlayerCallback(protocol: Protocol<SignInPlayer>, callback: (ResultAPI, SignInPlayer, PlayerInfo?) -> Unit, playerInfo: PlayerInfo): (SignInPlayer) -> Unit =
        SignInPlayerCallback(protocol, callback, playerInfo)

    /**
     * Also passes the response's idp_id, or an empty string when there is no data object.
     */
    fun customAuthSignInIdpCallback(callback: (ResultAPI, CustomAuthSignInIdp, PlayerInfo, String) -> Unit): (CustomAuthSignInIdp) -> Unit = { res ->
        val (r, p) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { playerFrom(res.response.data, res.response.header, res.response.list) }
        callback(r, res, p ?: PlayerInfo(), res.response.data?.optString("idp_id") ?: "")
    }

    /**
     * Not run through parsed: missing fields become false or empty strings, and the result stays
     * as the server sent it.
     */
    fun isGamerIdCallback(callback: (ResultAPI, Boolean, String, String) -> Unit): (IsGamerId) -> Unit = { res ->
        val data = res.response.data
        callback(with(AuthV4Network) { res.response.toResultAPI() }, data?.optBoolean("is_gamer_id") ?: false,
            data?.optString("idp_id") ?: "", data?.optString("idp_user_id") ?: "")
    }

    /**
     * The player is parsed only on CONFLICT_PLAYER: it is the other player who already holds the
     * link, built without the header, so it has no token. A failed parse turns the conflict into
     * RESPONSE_FAIL, so linked records no conflict.
     */
    fun connectCallback(callback: (ResultAPI, Connect, PlayerInfo) -> Unit): (Connect) -> Unit = { res ->
        val result = with(AuthV4Network) { res.response.toResultAPI() }
        val (r, other) = parsed(result, result.code == ResultAPI.CONFLICT_PLAYER) { playerFrom(res.response.data, null, res.response.list) }
        callback(r, res, other ?: PlayerInfo())
    }

    /**
     * The provider name comes from data's idp_id, else the other player's CUSTOM link name, else
     * its first custom link name, else an empty string.
     */
    fun customAuthConnectCallback(callback: (ResultAPI, CustomAuthConnect, PlayerInfo, String) -> Unit): (CustomAuthConnect) -> Unit = { res ->
        val result = with(AuthV4Network) { res.response.toResultAPI() }
        val (r, other) = parsed(result, result.code == ResultAPI.CONFLICT_PLAYER) { playerFrom(res.response.data, null, res.response.list) }
        val name = res.response.data?.optString("idp_id")?.takeIf { it.isNotBlank() } ?: other?.providerInfoData?.get(ProviderType.CUSTOM)?.providerName ?: other?.customProviderInfoData?.keys?.firstOrNull()
        callback(r, res, other ?: PlayerInfo(), name ?: "")
    }

    /**
     * Parsed with the current player's did. When the kept player is the current one and the
     * response has no token, the current token is carried over.
     */
    fun selectIdpCallback(callback: (ResultAPI, SelectIdp, PlayerInfo) -> Unit, playerInfo: PlayerInfo): (SelectIdp) -> Unit = { res ->
        val (r, p) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) {
            playerFrom(res.response.data, res.response.header, res.response.list, playerInfo.did).apply {
                if (playerToken.isEmpty() && playerId == playerInfo.playerId) playerToken = playerInfo.playerToken
            }
        }
        callback(r, res, p ?: PlayerInfo())
    }

    /**
     * This callback and the other bare ones (delete, policy, upload, upload file, set info,
     * whitelist) pass only the converted result and the raw response; nothing is parsed.
     */
    fun disconnectCallback(callback: (ResultAPI, Disconnect) -> Unit): (Disconnect) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    fun playerDeleteCallback(callback: (ResultAPI, PlayerDelete) -> Unit): (PlayerDelete) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    fun getPolicyCallback(callback: (ResultAPI, GetPolicy) -> Unit): (GetPolicy) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    /**
     * Each key of the data object becomes a map entry with a long value; any value getLong can't
     * read fails the whole parse, and missing data gives an empty map.
     */
    fun getIdpUidCallback(callback: (ResultAPI, GetIdpUid, HashMap<String, Long>) -> Unit): (GetIdpUid) -> Unit = { res ->
        val (r, map) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) {
            HashMap<String, Long>().apply { res.response.data?.let { d -> d.keys().forEach { put(it, d.getLong(it)) } } }
        }
        callback(r, res, map ?: HashMap())
    }

    /**
     * login_token is required; without the data object or the field, the result becomes invalid
     * data and the token is empty.
     */
    fun getHiveTalkPlusLoginTokenCallback(callback: (ResultAPI, String) -> Unit): (GetHiveTalkPlusLoginToken) -> Unit = { res ->
        val (r, token) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { res.response.data!!.getString("login_token") }
        callback(r, token ?: "")
    }

    /**
     * Both idp_token and idp_user_id are required; if either is missing, the parse fails and both
     * come back empty.
     */
    fun getAuthIdpTokenCallback(callback: (ResultAPI, String, String) -> Unit): (GetAuthIdpToken) -> Unit = { res ->
        val (r, data) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { res.response.data!!.getString("idp_token") to res.response.data!!.getString("idp_user_id") }
        callback(r, data?.first ?: "", data?.second ?: "")
    }

    /**
     * playerId is 0 when parsing fails, but the idp fields are read from data separately, so they
     * can still be filled.
     */
    fun getAuthIdpCallback(callback: (ResultAPI, Long, String, String, PlayerInfo) -> Unit): (GetAuthIdp) -> Unit = { res ->
        val (r, p) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { playerFrom(res.response.data, res.response.header, res.response.list) }
        val data = res.response.data
        callback(r, p?.playerId ?: 0L, data?.optString("idp_user_id") ?: "", data?.optString("idp_token") ?: "", p ?: PlayerInfo())
    }

    /**
     * The result and the blacklist info are read separately, the info through AuthV4Network's
     * response helper.
     */
    fun blacklistCallback(callback: (ResultAPI, Blacklist, AuthV4MaintenanceInfo?) -> Unit): (Blacklist) -> Unit = { res ->
        with(AuthV4Network) { callback(res.response.toResultAPI(), res, res.response.getBlacklistData()) }
    }

    fun getMaintenanceCallback(callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4MaintenanceInfo>) -> Unit): (GetMaintenance) -> Unit = { res ->
        with(AuthV4Network) {
            // A response without a maintenance info array gives an empty list, not a failure.
            val (r, list) = parsed(res.response.toResultAPI()) { res.response.maintenanceInfoJSONArray?.let { res.response.getMaintenanceInfoList(it) } }
            callback(r, res, list ?: arrayListOf())
        }
    }

    fun getPlayerCallback(callback: (ResultAPI, ArrayList<ProfileInfo>) -> Unit): (GetPlayer) -> Unit = { res ->
        val (r, list) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) {
            // A missing data array means no profiles; each entry still needs player_id.
            val data = res.response.data ?: JSONArray()
            ArrayList((0 until data.length()).map { i ->
                data.getJSONObject(i).let { ProfileInfo(it.getLong("player_id"), it.optString("player_name"), it.optString("player_img_url")) }
            })
        }
        callback(r, list ?: arrayListOf())
    }

    fun uploadCallback(callback: (ResultAPI, Upload) -> Unit): (Upload) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    fun uploadFileCallback(callback: (ResultAPI, UploadFile) -> Unit): (UploadFile) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    /**
     * Both session_key and player_token are required; on any parse failure, both strings come back
     * empty.
     */
    fun getSessionCallback(callback: (ResultAPI, GetSession, String, String) -> Unit): (GetSession) -> Unit = { res ->
        val (r, data) = parsed(with(AuthV4Network) { res.response.toResultAPI() }) { res.response.data!!.getString("session_key") to res.response.data!!.getString("player_token") }
        callback(r, res, data?.first ?: "", data?.second ?: "")
    }

    fun addSetInfoCallback(callback: (ResultAPI, AddSetInfo) -> Unit): (AddSetInfo) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    fun getWhitelistDomainCallback(callback: (ResultAPI, GetWhitelistDomain) -> Unit): (GetWhitelistDomain) -> Unit = { res ->
        callback(with(AuthV4Network) { res.response.toResultAPI() }, res)
    }

    /**
     * Unlike the others, this returns a suspend block that runs the request itself in the caller's
     * coroutine and posts the listener call to the main thread.
     */
    fun getMetadataInitInteractionCallback(callback: (ResultAPI, MetadataInitInteraction) -> Unit): suspend CoroutineScope.() -> Unit = {
        val (r, res, _) = AuthV4Network.Provision.getMetadataInitInteraction()
        onMain { callback(r, res) }
    }
}
