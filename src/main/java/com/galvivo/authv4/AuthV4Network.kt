/*
 * Builds and sends the AuthV4 sign-in, provider-linking, provisioning, profile and membership
 * requests, and turns server replies into ResultAPI values plus maintenance or blacklist notices.
 * Most request methods create a typed Protocol, fill it with app, device and player fields read
 * from ConfigurationImpl, Android, Property and AuthV4Verifier, and pass it to request with a
 * callback built by AuthV4Impl, which handles the reply. The suspend functions instead await
 * protocol.request() and return a Triple of mapped result, raw reply and parsed list. Result codes
 * from all four server families go through one shared mapper, and the maintenance-array parser is
 * shared by the provisioning calls. State that persists between calls lives outside this object,
 * mainly in Property keys for the device id, stored agreement data and agreement-sent flags.
 */
package com.galvivo.authv4

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Base64

import com.gcp.hivecore.Configuration
import com.gcp.hivecore.HiveKeys
import com.gcp.hivecore.Platform
import com.gcp.hivecore.put
import com.gcp.hivecore.putCI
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
import com.gcp.hiveprotocol.authv4.Idp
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
import com.gcp.hiveprotocol.provision.AddDownload
import com.gcp.hiveprotocol.provision.AddSetInfo
import com.gcp.hiveprotocol.provision.GetAgreement
import com.gcp.hiveprotocol.provision.GetBlockedCountry
import com.gcp.hiveprotocol.provision.GetMaintenance
import com.gcp.hiveprotocol.provision.GetWhitelistDomain
import com.gcp.hiveprotocol.provision.Integration
import com.gcp.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.idp.IdpManager
import com.galvivo.idp.interfaces.GooglePlayGames
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-request state apart from the dispatcher below: each request method builds a fresh
 * Protocol. Device, configuration and stored values are read at call time, so changing a Property
 * value or ConfigurationImpl setting affects the next request built, not one already sent.
 */
object AuthV4Network {

    /**
     * Used only by the callback form of getMetadataInitInteraction, which runs its suspend work on
     * this IO pool rather than on the caller's thread.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Each of these four extensions passes its response's result, resultCode and resultMsg to the
     * private mapper below, so auth, provisioning, profile and membership replies are all
     * classified by the same code table; editing that table changes the outcome of every call in
     * this file.
     */
    fun com.gcp.hiveprotocol.authv4.AuthV4.AuthV4Response.toResultAPI(): ResultAPI {
        return toResultAPI(this.result, this.resultCode, this.resultMsg)
    }

    fun com.gcp.hiveprotocol.provision.Provision.ProvisionResponse.toResultAPI(): ResultAPI {
        return toResultAPI(this.result, this.resultCode, this.resultMsg)
    }

    fun com.gcp.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(this.result, this.resultCode, this.resultMsg)
    }

    fun com.gcp.hiveprotocol.membership.Membership.MembershipResponse.toResultAPI(): ResultAPI {
        return toResultAPI(this.result, this.resultCode, this.resultMsg)
    }

    // Maps the server result code group (resultCode / 1000) to a ResultAPI
    private fun toResultAPI(
        coreResult: com.gcp.hivecore.Result,
        resultCode: Int,
        resultMsg: String
    ): ResultAPI {
        // A transport-level failure wins over any result code: resultCode is not inspected at all,
        // and the core result's message becomes the ResultAPI message, tagged AuthV4NetworkError.
        if (coreResult.isFailure) {
            return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, coreResult.message)
        }

        // Integer division groups codes by their thousands: 1002 / 1000 = 1 and 2300 / 1000 = 2.
        // Kotlin truncates toward zero, so a code of -1 lands in group 0 and maps to
        // RESPONSE_FAIL, while -1500 gives -1 and falls to the else branch.
        val (code, resultCodeAPI) = when (resultCode / 1000) {
            // Only an exact 0 is success in this group; a code such as 500 also divides to 0 but
            // maps to AuthV4ServerResponseError.
            0 -> {
                if (resultCode == 0) ResultAPI.SUCCESS to ResultAPI.Code.Success
                else ResultAPI.RESPONSE_FAIL to ResultAPI.Code.AuthV4ServerResponseError
            }
            // 1002 alone is reported as a player conflict; any other 1xxx code, such as 1001,
            // reports AuthV4AlreadyAuthorized.
            1 -> {
                if (resultCode == 1002) ResultAPI.CONFLICT_PLAYER to ResultAPI.Code.AuthV4ConflictPlayer
                else ResultAPI.AUTHORIZED to ResultAPI.Code.AuthV4AlreadyAuthorized
            }
            // Three 2xxx codes count as success: 2004 plainly, 2100 with RealNameVerification and
            // 2300 with RefundUser, so callers that check only the success state will proceed and
            // must read the detail code to tell them apart. Every other 2xxx code, such as 2001,
            // means the user is blacklisted.
            2 -> when (resultCode) {
                2004 -> ResultAPI.SUCCESS to ResultAPI.Code.Success
                2100 -> ResultAPI.SUCCESS to ResultAPI.Code.RealNameVerification
                2300 -> ResultAPI.SUCCESS to ResultAPI.Code.RefundUser
                else -> ResultAPI.BLACKLIST to ResultAPI.Code.AuthV4UserInBlacklist
            }
            // Every 7xxx code, without exception, is mapped to an invalid session.
            7 -> ResultAPI.INVALID_SESSION to ResultAPI.Code.AuthV4InvalidSession
            // 4002 alone becomes an invalid-certification parameter error; other 4xxx codes are
            // generic response failures.
            4 -> {
                if (resultCode == 4002) ResultAPI.INVALID_PARAM to ResultAPI.Code.AuthV4InvalidCertification
                else ResultAPI.RESPONSE_FAIL to ResultAPI.Code.AuthV4ServerResponseError
            }
            // 8005 is treated as success, while 8000 or 8010 become AuthV4ServerResponseError.
            // Groups 3, 5, 6 and 9 or above reach the same generic failure through the else
            // branch.
            8 -> {
                if (resultCode == 8005) ResultAPI.SUCCESS to ResultAPI.Code.Success
                else ResultAPI.RESPONSE_FAIL to ResultAPI.Code.AuthV4ServerResponseError
            }
            else -> ResultAPI.RESPONSE_FAIL to ResultAPI.Code.AuthV4ServerResponseError
        }

        // The server's own message is kept unchanged whatever category was chosen, so success
        // results carry it too.
        return ResultAPI(code, resultCodeAPI, resultMsg)
    }

    /**
     * Returns null unless setBlacklistData() returns true, and only then are the block fields
     * read. An action value that findValue cannot match falls back to EXIT, and the start and end
     * date slots of AuthV4MaintenanceInfo are filled with empty strings.
     */
    fun com.gcp.hiveprotocol.authv4.AuthV4.AuthV4Response.getBlacklistData(): AuthV4MaintenanceInfo? {
        return if (this.setBlacklistData()) {
            AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        } else null
    }

    /**
     * Shows the blacklist notice in a new HiveUiActivity launched from the most recent activity,
     * then leaves all reporting to the callback from AuthV4Impl.showBlacklistDialogCallback, which
     * receives the dialog model, the parsed info, the listener and the original resultApi. The
     * method returns once the launch has been requested, before the user acts on the dialog.
     */
    fun com.gcp.hiveprotocol.authv4.AuthV4.AuthV4Response.showBlacklistDialog(
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        // With no blacklist data, the listener is still called once with a default ResultAPI and
        // an empty maintenance list, so the caller's flow always continues.
        getBlacklistData()?.let { blacklist ->
            val dialogModel = AuthV4Impl.getMaintenanceModel(
                blacklist,
                this.blockHtmlMsg,
                MaintenanceDialog.MaintenanceDialogType.BLACKLIST
            )

            val intent = Intent()
            // The dialog is locked to the sensor-driven variant of the current orientation, so it
            // can flip 180 degrees but cannot switch between portrait and landscape while shown.
            val orientation = if (Util.isPortrait(HiveActivity.recentActivity)) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            intent.putExtra("hive_ui_activity_orientation", orientation)
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                AuthV4Impl.showBlacklistDialogCallback(dialogModel, blacklist, listener, resultApi)
            )
        } ?: run {
            listener.onAuthV4Maintenance(ResultAPI(), ArrayList())
        }
    }

    /**
     * Converts a maintenance array into AuthV4MaintenanceInfo items in array order. Elements that
     * are not JSON objects are skipped by optJSONObject, and each object is parsed in its own try
     * block, so one malformed entry is logged and dropped while the rest are still returned. An
     * empty or entirely invalid array gives an empty list, never null.
     */
    fun com.gcp.hiveprotocol.provision.Provision.ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4MaintenanceInfo> {
        return ArrayList<AuthV4MaintenanceInfo>().apply {
            val maxCount = maintenanceInfoJSONArray.length()
            for (i in 0 until maxCount) {
                maintenanceInfoJSONArray.optJSONObject(i)?.let { json ->
                    try {
                        val title: String = json.optString("title")
                        val message: String = json.optString("message")
                        val button: String = json.optString("button")
                        // Missing text fields come back from optString as empty strings and a
                        // missing remaining_time as 0. Unlike the blacklist path, an absent or
                        // unmatched action defaults to DONE rather than EXIT.
                        val action: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.findValue(json.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                        val url: String = json.optString("url")
                        val remainingTime: Int = json.optInt("remaining_time")

                        val startDate = json.optString("start_date")?:""
                        val endDate = json.optString("end_date")?:""
                        // isNull is true both for an absent key and for an explicit JSON null, and
                        // either case gives a null button list. getJSONArray throws when
                        // button_list is present but not an array, and getJSONObject throws on a
                        // non-object element; both exceptions are caught below and drop the whole
                        // maintenance entry, not just the button.
                        val buttonList = if (!json.isNull("button_list")) {
                            json.getJSONArray("button_list")?.let { buttonListArray ->
                                ArrayList<AuthV4MaintenanceExtraButton>().apply {
                                    for (b in 0 until buttonListArray.length()) {
                                        buttonListArray.getJSONObject(b)?.let { button ->
                                            val btnAction = AuthV4MaintenanceActionType.findValue(button.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                                            val btnUrl = button.optString("url")?:""
                                            val btnButton = button.optString("button")?:""

                                            add(AuthV4MaintenanceExtraButton(btnAction, btnUrl, btnButton))
                                        }
                                    }
                                }
                            }
                        } else {
                            null
                        }

                        // An empty button_list is handled exactly like a missing one, using the
                        // shorter constructor without the button argument.
                        if (buttonList.isNullOrEmpty()) {
                            add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate))
                        } else {
                            add(AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate, buttonList))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(AuthV4.TAG, "ResponseProvisionMaintenance data exception: $e")
                    }
                }
            }
        }
    }

    /**
     * Asks the server for blacklist status. With a null playerInfo the request carries only app
     * and device data, with no player_id and no Authorization header. All parameters are set in
     * one try block, so if a setParam throws, the later ones are skipped but the request is still
     * sent with whatever was set; most request builders below follow the same pattern.
     */
    fun blacklist(
        playerInfo: PlayerInfo?,
        callback: (ResultAPI, Blacklist, AuthV4MaintenanceInfo?) -> Unit
    ) {
        val protocol = Protocol<Blacklist>()

        // The device id is read before the try block, so an exception from this read is not caught
        // here and reaches the caller before any request is made.
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

            playerInfo?.let {
                protocol.setParam(HiveKeys.KEY_player_id, it.playerId)
                protocol.setHeader(HiveKeys.KEY_Authorization, it.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] blacklist Exception: $e")
        }

        // The wrapper from AuthV4Impl.blacklistCallback turns the raw Blacklist reply into the
        // ResultAPI, reply and optional maintenance info the callback receives.
        protocol.request(AuthV4Impl.blacklistCallback(callback))
    }

    /**
     * Links the provider held by the adapter to the player. The provider's type, user id, token,
     * code and app id are all sent, and the player's token goes in the Authorization header, so
     * playerInfo must carry a token for the call to be authorized.
     */
    fun connect(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (ResultAPI, Connect, PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<Connect>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, provider.userId)
            protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
            protocol.setParam(HiveKeys.KEY_idp_code, provider.userCode)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            // Play Games identifiers are added only for GOOGLE with legacy support enabled. If
            // IdpManager returns nothing, returns something other than GooglePlayGames, or has no
            // current account, the as? cast and safe calls skip both parameters and the request
            // goes out without them.
            if (provider.idpType == ProviderType.GOOGLE && Configuration.googleLegacySupport) {
                (IdpManager.getIdp(GooglePlayGames::class.java.name) as? GooglePlayGames)
                    ?.currentAccount
                    ?.let { account ->
                        protocol.setParam(HiveKeys.KEY_pgs_player_id, account.playerId)
                        protocol.setParam(HiveKeys.KEY_pgs_code, account.serverAuthCode)
                    }
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] connect Exception: $e")
        }

        protocol.request(AuthV4Impl.connectCallback(callback))
    }

    /**
     * Same linking request as connect, but identified by a custom auth key instead of an adapter,
     * so no IdP token, code or app id is sent; the callback also receives a String alongside the
     * player.
     */
    fun customAuthConnect(
        playerInfo: PlayerInfo,
        authKey: String,
        callback: (ResultAPI, CustomAuthConnect, PlayerInfo, String) -> Unit
    ) {
        val protocol = Protocol<CustomAuthConnect>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            // This request sends the configured hive country, where connect and disconnect send
            // the device country.
            protocol.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] customAuthConnect Exception: $e")
        }

        protocol.request(AuthV4Impl.customAuthConnectCallback(callback))
    }

    /**
     * Unlinks a provider from the player. The provider is described by ProviderInfo's stored name,
     * user id and app id rather than a live adapter, so no IdP token or code is sent.
     */
    fun disconnect(
        playerInfo: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (ResultAPI, Disconnect) -> Unit
    ) {
        val protocol = Protocol<Disconnect>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_appid, providerInfo.providerAppId)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] disconnect Exception: $e")
        }

        protocol.request(AuthV4Impl.disconnectCallback(callback))
    }

    object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Sends the given provider user ids for the player in a single idp_user_id string, passed
     * through unchanged. Unlike most requests here, os_api_level is not sent. The callback
     * receives a map from String to Long built by AuthV4Impl.getIdpUidCallback.
     */
    fun getIdpUid(
        playerInfo: PlayerInfo,
        providerType: ProviderType,
        providerUserIds: String,
        callback: (ResultAPI, GetIdpUid, HashMap<String, Long>) -> Unit
    ) {
        val protocol = Protocol<GetIdpUid>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_id, providerType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerUserIds)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getIdpUid Exception: $e")
        }

        protocol.request(AuthV4Impl.getIdpUidCallback(callback))
    }

    /**
     * Fetches a policy of the given type using only app id, player id, policy type and the
     * Authorization token; no device fields are sent.
     */
    fun getPolicy(
        playerInfo: PlayerInfo,
        policyType: String,
        callback: (ResultAPI, GetPolicy) -> Unit
    ) {
        val protocol = Protocol<GetPolicy>()

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_policy_type, policyType)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getPolicy Exception: $e")
        }

        protocol.request(AuthV4Impl.getPolicyCallback(callback))
    }

    /**
     * Suspends on the request and returns the mapped result, the raw Idp reply and the provider
     * types the server lists. The list stays empty when the reply is not successful or carries no
     * data.
     */
    suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<ProviderType>> {
        val protocol = Protocol<Idp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // Stored agreement data is optional: a blank or missing value, or text that is not a valid
        // JSON array, leaves agreedData null, and the request then carries an explicit JSON null
        // under the agreement key instead of omitting it. signIn, signInIdp, customAuthSignInIdp,
        // signInPlayer and getAgreement read it the same way.
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        var agreedData: JSONArray? = null
        try {
            if (!agreed.isNullOrBlank()) {
                agreedData = JSONArray(agreed)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] idp Exception: $e")
        }

        // The value from request() is cast directly to Idp, and everything below reads the reply
        // from that object after the call has completed.
        return (protocol.request() as Idp).let { idp ->
            val typeList = ArrayList<ProviderType>()
            if (idp.response.isSuccess) {
                idp.response.data?.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        try {
                            with(jsonArray.getJSONObject(i)) {
                                // Each entry must be an object with an idp_id string. An id that
                                // getProviderType does not recognise gives null and is skipped
                                // without a log line, while a missing key or a non-object entry
                                // throws and is logged. For example, two known ids and one unknown
                                // one give a two-element list.
                                ProviderType.getProviderType(getString("idp_id"))?.let { type ->
                                    typeList.add(type)
                                }
                            }
                        }
                        catch (ex: Exception) {
                            LoggerImpl.w("invaild provider info. : $jsonArray")
                        }
                    }
                }
            }
            // typeList is returned in server order alongside the mapped result; it is empty
            // whenever response.isSuccess was false.
            Triple(idp.response.toResultAPI(), idp, typeList)
        }
    }

    /**
     * Sends a choice between players: player_id names the current player, while a nested player
     * object names the conflicting player together with the provider's name and user id. The
     * current playerInfo is also handed to selectIdpCallback, and its token authorizes the
     * request.
     */
    fun selectIdp(
        playerInfo: PlayerInfo,
        conflictPlayer: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (ResultAPI, SelectIdp, PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<SelectIdp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)

            // The nested object is built inside the same try block, so an exception here also
            // prevents the Authorization header below from being set, though the request is still
            // sent.
            JSONObject().let { player ->
                player.put(HiveKeys.KEY_player_id, conflictPlayer.playerId)
                player.put(HiveKeys.KEY_idp_id, providerInfo.providerName)
                player.put(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
                protocol.setParam(HiveKeys.KEY_player, player)
            }

            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] selectIdp Exception: $e")
        }

        protocol.request(AuthV4Impl.selectIdpCallback(callback, playerInfo))
    }

    /**
     * Signs in without any provider data, sending device fields, the stored agreement under the
     * rule described in idp, and the recaptcha token, which may be null and is passed to setParam
     * as is.
     */
    fun signIn(
        recaptchaToken: String?,
        callback: (ResultAPI, SignIn, PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<SignIn>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedData: JSONArray? = null
        try {
            if (!agreed.isNullOrBlank()) {
                agreedData = JSONArray(agreed)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
            protocol.setParam(HiveKeys.KEY_recaptcha_token, recaptchaToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] agreement Exception: $e")
        }
        // AuthV4Impl.signInCallback turns the SignIn reply into the ResultAPI and PlayerInfo the
        // callback receives.
        protocol.request(AuthV4Impl.signInCallback(callback))
    }

    /**
     * Signs in through the adapter's identity provider. player is a prebuilt string forwarded
     * unchanged, and the Play Games extras follow the same GOOGLE-with-legacy-support rule as
     * connect.
     */
    fun signInIdp(
        provider: AuthV4ProviderAdapter,
        player: String,
        callback: (ResultAPI, SignInIdp, PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<SignInIdp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedData: JSONArray? = null
        try {
            if (!agreed.isNullOrBlank()) {
                agreedData = JSONArray(agreed)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, provider.userId)
            protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
            protocol.setParam(HiveKeys.KEY_idp_code, provider.userCode)
            protocol.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
            protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
            protocol.setParam(HiveKeys.KEY_player, player)
            if (provider.idpType == ProviderType.GOOGLE && Configuration.googleLegacySupport) {
                (IdpManager.getIdp(GooglePlayGames::class.java.name) as? GooglePlayGames)
                    ?.currentAccount
                    ?.let { account ->
                        protocol.setParam(HiveKeys.KEY_pgs_player_id, account.playerId)
                        protocol.setParam(HiveKeys.KEY_pgs_code, account.serverAuthCode)
                    }
            }
            // Whether the provider grants email access is sent as the letter Y or N, not as a JSON
            // boolean.
            protocol.setParam(HiveKeys.KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] signInIdp Exception: $e")
        }
        protocol.request(AuthV4Impl.signInIdpCallback(callback))
    }

    /**
     * Custom-auth counterpart of signInIdp: the auth key replaces all IdP fields, and no email
     * flag or Play Games data is sent.
     */
    fun customAuthSignInIdp(
        authKey: String,
        player: String,
        callback: (ResultAPI, CustomAuthSignInIdp, PlayerInfo, String) -> Unit
    ) {
        val protocol = Protocol<CustomAuthSignInIdp>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var agreedData: JSONArray? = null
        try {
            if (!agreed.isNullOrBlank()) {
                agreedData = JSONArray(agreed)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
            protocol.setParam(HiveKeys.KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] customAuthSignIn Exception: $e")
        }
        protocol.request(AuthV4Impl.customAuthSignInIdpCallback(callback))
    }

    /**
     * Both public overloads route to the private isGamerId; this one takes the provider type and
     * user id from the adapter and passes no auth key.
     */
    fun isGamerId(
        provider: AuthV4ProviderAdapter,
        callback: (ResultAPI, Boolean, String, String) -> Unit
    ) {
        isGamerId(provider.idpType.value,provider.userId, null, callback)
    }

    /**
     * Auth-key overload: both IdP fields are null, so only the key identifies the account.
     */
    fun isGamerId(
        authKey: String,
        callback: (ResultAPI, Boolean, String, String) -> Unit
    ) {
        isGamerId(null, null, authKey, callback)
    }

    /**
     * Blank or null identifiers are left out of the request entirely rather than sent empty. For
     * the auth-key overload the body holds just appid, hive_country and custom_auth_key; for the
     * adapter overload with a blank user id, only idp_id is added to those first two.
     */
    private fun isGamerId(
        idpId: String?,
        idpUserId: String?,
        authKey: String?,
        callback: (ResultAPI, Boolean, String, String) -> Unit
    ) {
        val protocol = Protocol<IsGamerId>()

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)

            if (!idpId.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_idp_id, idpId)
            }
            if (!idpUserId.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_idp_user_id, idpUserId)
            }
            if (!authKey.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] isGamerId Exception: $e")
        }

        protocol.request(AuthV4Impl.isGamerIdCallback(callback))
    }

    /**
     * Exchanges an authorization code from the given provider for a token. redirectUri may be null
     * and is passed straight to setParam; no Authorization header is set, so no signed-in player
     * is needed.
     */
    fun getAuthIdpToken(
        idpType: ProviderType,
        code: String,
        redirectUri: String?,
        callback: (ResultAPI, String, String) -> Unit
    ) {
        val protocol = Protocol<GetAuthIdpToken>()

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_code, code)
            protocol.setParam(HiveKeys.KEY_idp_id, idpType.value)
            protocol.setParam(HiveKeys.KEY_redirect_uri, redirectUri)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdpToken Exception: $e")
        }

        protocol.request(AuthV4Impl.getAuthIdpTokenCallback(callback))
    }

    /**
     * Sends a provider user id and token with a prebuilt player string, forwarded unchanged. The
     * callback receives a Long, two Strings and a PlayerInfo produced by
     * AuthV4Impl.getAuthIdpCallback.
     */
    fun getAuthIdp(
        idpType: ProviderType,
        userId: String,
        token: String,
        player: String,
        callback: (ResultAPI, Long, String, String, PlayerInfo) -> Unit
    ) {
        val protocol = Protocol<GetAuthIdp>()

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_user_id, userId)
            protocol.setParam(HiveKeys.KEY_idp_id, ProviderType.SIGNIN_APPLE.value)
            protocol.setParam(HiveKeys.KEY_idp_token, token)
            protocol.setParam(HiveKeys.KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAuthIdp Exception: $e")
        }

        protocol.request(AuthV4Impl.getAuthIdpCallback(callback))
    }

    /**
     * Builds and returns a JSONObject of app, device and identity fields; nothing is sent here.
     * The idp_user_id key is left out when the id is blank, and the signature is always added. No
     * try block surrounds the puts, so any exception they raise reaches the caller.
     */
    fun getGamerIdWebViewPostData(
        idpUserId: String,
        signature: String
    ): JSONObject {
        val postData = JSONObject().putCI()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        return postData.apply {
            put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            put(HiveKeys.KEY_did, did)
            put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            put(HiveKeys.KEY_os_version, Android.OSVersion)
            put(HiveKeys.KEY_os, Platform.platform)
            put(HiveKeys.KEY_device_model, Android.deviceModel)
            put(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
            put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            if (idpUserId.isNotBlank()) {
                put(HiveKeys.KEY_idp_user_id, idpUserId)
            }
            put(HiveKeys.KEY_signature, signature)
        }
    }

    /**
     * Signs in an existing player by id and token with the stored agreement. The protocol object
     * itself is handed to signInPlayerCallback along with playerInfo, and the callback's
     * PlayerInfo may be null.
     */
    fun signInPlayer(
        playerInfo: PlayerInfo,
        callback: (ResultAPI, SignInPlayer, PlayerInfo?) -> Unit
    ) {
        val protocol = Protocol<SignInPlayer>()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        var agreedData: JSONArray? = null
        try {
            if (!agreed.isNullOrBlank()) {
                agreedData = JSONArray(agreed)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.platform)
            protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            protocol.setParam(HiveKeys.KEY_country, Android.country)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
        }

        protocol.request(AuthV4Impl.signInPlayerCallback(protocol, callback, playerInfo))
    }

    /**
     * Unlike most requests above, this builder has no try block and takes the app id from
     * Configuration and the device id from playerInfo.did instead of stored properties. An
     * exception from setParam therefore reaches the caller and no request is sent.
     */
    fun getHiveTalkPlusLoginToken(
        playerInfo: PlayerInfo,
        callback: (ResultAPI, String) -> Unit
    ) {
        val protocol = Protocol<GetHiveTalkPlusLoginToken>()
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_did, playerInfo.did)
        protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
        protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)

        protocol.request(AuthV4Impl.getHiveTalkPlusLoginTokenCallback(callback))
    }

    /**
     * Built the same minimal way as getHiveTalkPlusLoginToken: app id from Configuration, the
     * player's own did and id, and the Authorization token, with no try block.
     */
    fun playerDelete(
        playerInfo: PlayerInfo,
        callback: (ResultAPI, PlayerDelete) -> Unit
    ) {
        val protocol = Protocol<PlayerDelete>()
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_did, playerInfo.did)
        protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
        protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)

        protocol.request(AuthV4Impl.playerDeleteCallback(callback))
    }

    /**
     * Provisioning requests: agreement, blocked country, maintenance, integration, download,
     * device info, whitelist and metadata. The suspend ones share the reply handling described on
     * getAgreement.
     */
    object Provision {
        /**
         * Suspends for the agreement request and returns the mapped result, the raw reply and any
         * maintenance notices the reply carries.
         */
        suspend fun getAgreement():
                Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetAgreement>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

            var agreedData: JSONArray? = null
            try {
                if (!agreed.isNullOrBlank()) {
                    agreedData = JSONArray(agreed)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                // is_exist_mdn is true only for a non-blank number from
                // internalGetMobileDeviceNumber; the mdn value itself is read from the
                // mobileDeviceNumber property.
                protocol.setParam(HiveKeys.KEY_is_exist_mdn, !(Android.internalGetMobileDeviceNumber().isNullOrBlank()))
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAgreement Exception: $e")
            }

            // A non-success result returns at once with an empty list, through a non-local return
            // out of the inline let. On success, a null maintenance array makes the safe call
            // yield null and the elvis at the end supplies the success result with an empty list.
            // Per-entry errors are already caught inside getMaintenanceInfoList, so only
            // exceptions outside it land in the catch, which turns the result into RESPONSE_FAIL
            // with AuthV4InvalidResponseData even though the request succeeded.
            return (protocol.request() as GetAgreement).let { ga ->
                val resultAPI = ga.response.toResultAPI()
                if (!resultAPI.isSuccess){
                    return Triple(resultAPI, ga, ArrayList())
                } else {
                    try {
                        ga.response.maintenanceInfoJSONArray?.let {
                            Triple(resultAPI, ga, ga.response.getMaintenanceInfoList(it))
                        }
                    } catch (e: Exception) {
                        val err = "[AuthV4Network] getAgreement response Exception: $e, \n${ga.response}"
                        LoggerImpl.w(err)
                        Triple(ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild GetAgreement data: $err"
                        ), ga, ArrayList())
                    }
                }?: Triple(resultAPI, ga, ArrayList())
            }
        }

        /**
         * Sends only the app id, local timestamp, timezone offset and certification key; the reply
         * is parsed for maintenance notices exactly as in getAgreement.
         */
        suspend fun getBlockedCountry():
                Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<GetBlockedCountry>()

            Property.INSTANCE.getValue(AuthV4Keys.DID)
            val curTime = System.currentTimeMillis()
            // timestamp is local wall-clock seconds, not UTC: the zone offset in milliseconds is
            // added before dividing. With an offset of 32,400,000 ms, timezone_offset is sent as
            // 32400 and timestamp is the UTC seconds value plus 32400. getOffset is asked for the
            // current instant, so daylight saving is included when active, and integer division
            // drops sub-second parts.
            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val dateTime = curTime + timeOffset
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_timestamp, dateTime / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            // Identical reply handling to getAgreement; only the log text and error message
            // differ.
            return (protocol.request() as GetBlockedCountry).let { block ->
                val resultAPI = block.response.toResultAPI()
                if (!resultAPI.isSuccess){
                    return Triple(resultAPI, block, ArrayList())
                } else {
                    try {
                        block.response.maintenanceInfoJSONArray?.let {
                            Triple(resultAPI, block, block.response.getMaintenanceInfoList(it))
                        }
                    } catch (e: Exception) {
                        val err = "ResponseProvisionGetBlockedCountry Exception: $e, \n${block.response}"
                        LoggerImpl.w(err)
                        Triple(ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild GetBlockedCountry data: $err"
                        ), block, ArrayList())
                    }
                } ?: Triple(resultAPI, block, ArrayList())
            }
        }

        /**
         * Callback form: asks for maintenance status with the app version, server id, device
         * language and game language, using the same local timestamp scheme as getBlockedCountry.
         * Parsing of any notices is left to AuthV4Impl.getMaintenanceCallback.
         */
        fun getMaintenance(
            callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4MaintenanceInfo>) -> Unit
        ) {
            val protocol = Protocol<GetMaintenance>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val curTime = System.currentTimeMillis()
            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val dateTime = curTime + timeOffset
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_language, Android.language)
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_timestamp, dateTime / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }

            protocol.request(AuthV4Impl.getMaintenanceCallback(callback))
        }

        /**
         * Suspend request carrying the fuller device profile, an optional agreement and an
         * optional download block, with the same reply handling as getAgreement.
         */
        suspend fun integration():
                Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<Integration>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val osVersionCode = Android.OSVersionCode

            var agreedData: JSONArray? = null
            // Agreement data is included only while AGREEMENT_IS_SENT_BEFORE_LOGIN does not read
            // as true (default "false"); once that flag is true the key carries JSON null.
            // toBoolean treats any value other than a case-insensitive "true" as false.
            if (!Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()) {
                val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    if (!agreed.isNullOrBlank()) {
                        agreedData = JSONArray(agreed)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                }
            }

            val referrerSender = AnalyticsReferrerSender.referrer
            // Download info is only sent on the first run after install
            var downloadObj: JSONObject? = null
            // checkDownload(false) decides whether the block is built. If building it throws, the
            // stack trace is printed and downloadObj stays null, so JSON null is sent in its
            // place.
            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    downloadObj = JSONObject().apply {
                        put(HiveKeys.KEY_referrer, referrerSender)
                        put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting)
                        put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)
                        put(HiveKeys.KEY_module_version, JSONObject().apply {
                            put(HiveKeys.KEY_hivev4, "4.21.1.0")
                            put("core", "1.0.0")
                            put(HiveKeys.KEY_interface_version, "4.21.1.0")
                            put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                // An os_api_level of 0 is sent as JSON null rather than 0; a level of 33, for
                // example, is sent as 33.
                protocol.setParam(HiveKeys.KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)
                protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.advertisingId)
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                protocol.setParam(HiveKeys.KEY_android_id, Android.androidId)
                protocol.setParam(HiveKeys.KEY_mdn, Android.mobileDeviceNumber)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                protocol.setParam(HiveKeys.KEY_agreement, agreedData ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_download, downloadObj ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] integration Exception: $e")
            }

            // Identical reply handling to getAgreement; only the log text and error message
            // differ.
            return (protocol.request() as Integration).let { ir ->
                val resultAPI = ir.response.toResultAPI()
                if (!resultAPI.isSuccess){
                    return Triple(resultAPI, ir, ArrayList())
                } else {
                    try {
                        ir.response.maintenanceInfoJSONArray?.let {
                            Triple(resultAPI, ir, ir.response.getMaintenanceInfoList(it))
                        }
                    } catch (e: Exception) {
                        val err = "[AuthV4Network] integration response Exception: $e, \n${ir.response}"
                        LoggerImpl.w(err)
                        Triple(ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild integration data: $err"
                        ), ir, ArrayList())
                    }
                } ?: Triple(resultAPI, ir, ArrayList())
            }
        }

        /**
         * Only prepares the download report: the filled protocol is returned unsent, so the caller
         * must call request on it and handle the reply. module_version carries fixed version
         * strings and the SDK build time.
         */
        fun addDownload( ): Protocol<AddDownload> {
            val protocol = Protocol<AddDownload>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrerSender = AnalyticsReferrerSender.referrer
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_language, Android.language)
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_referrer, referrerSender)
                JSONObject().apply {
                    put(HiveKeys.KEY_hivev4, "4.21.1.0")
                    put("core", "1.0.0")
                    put(HiveKeys.KEY_interface_version, "4.21.1.0")
                    put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                }.let {
                    protocol.setParam(HiveKeys.KEY_module_version, it)
                }
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addDownload Exception: $e")
            }

            return protocol
        }

        /**
         * Sends device, download and agreement info. Before login (isFinishLogined false) the
         * device and download blocks may be included and player_id is JSON null; after login both
         * blocks are JSON null. The agreement is included only when not yet marked sent for the
         * current phase and not already sent for this player.
         */
        fun addSetInfo(
            playerInfo: PlayerInfo?,
            isFinishLogined: Boolean,
            callback: (ResultAPI, AddSetInfo) -> Unit
        ) {
            val protocol = Protocol<AddSetInfo>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Both verifier checks run on every call, even after login, when their results are
            // then discarded by the two flags below.
            val isAgreeDeviceChangeNeverCheck = AuthV4Verifier.checkDeviceChanged()
            val isFirstExecAfterDownload = AuthV4Verifier.checkDownload(false)

            // The flag consulted and its default both depend on the phase. After login, a missing
            // AGREEMENT_IS_SENT reads as "false", so the agreement is sent. Before login, a
            // missing AGREEMENT_IS_SENT_BEFORE_LOGIN reads as "true", so nothing is sent until
            // that flag is stored as false.
            val isSendAgreement = if (isFinishLogined) {
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean()
            } else {
                Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean()
            }.not()

            // The device and download blocks are considered only before login; after login both
            // evaluate to false whatever the verifier reported.
            val deviceRequestBody = isAgreeDeviceChangeNeverCheck && !isFinishLogined
            val downloadRequestBody = isFirstExecAfterDownload && !isFinishLogined

            // The stored sent-player list is a JSON object whose keys are player ids; a missing or
            // unparsable value becomes an empty object, which suppresses no one.
            val sendPlayerList = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)?.let {
                try {
                    JSONObject(it)
                } catch (e: Exception) {
                    JSONObject()
                }
            } ?: JSONObject()

            // Starts from the phase flag and can only be switched off, never on, by the player
            // check below.
            var isSendAgreementForPlayerInfo = isSendAgreement

            // Skip the agreement when it was already sent for this player
            fun checkSendAgreementPlayer(
                player: PlayerInfo
            ) {
                // Keys are compared as strings against playerId.toString(): with a stored key
                // "1234" and a player id of 1234, the agreement is suppressed. Scanning continues
                // after a match, which changes nothing further.
                sendPlayerList.keys().let {
                    while (it.hasNext()) {
                        val playerId = it.next().toString()
                        if (playerId == player.playerId.toString()) {
                            isSendAgreementForPlayerInfo = false
                        }
                    }
                }
            }

            // The player check runs whenever playerInfo is given, before login as well as after.
            playerInfo?.let { player ->
                checkSendAgreementPlayer(player)
            }

            // A null osApiLevel from the verifier becomes 0, which the device and download blocks
            // then send as JSON null.
            val osVersion = AuthV4Verifier.osApiLevel?.toInt() ?: 0

            val referrerSender = AnalyticsReferrerSender.referrer

            val agreed = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var agreedData: JSONArray? = null
            try {
                if (!agreed.isNullOrBlank()) {
                    agreedData = JSONArray(agreed)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)

                // Both conditions are needed: after login with a null playerInfo, player_id is
                // still sent as JSON null.
                if (isFinishLogined && playerInfo != null) {
                    protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                } else {
                    protocol.setParam(HiveKeys.KEY_player_id, JSONObject.NULL)
                }
                // The device block reports values captured by AuthV4Verifier, including its own
                // did, rather than the live Android and Property values used by the other
                // requests.
                if (deviceRequestBody) {
                    JSONObject().apply {
                        put(HiveKeys.KEY_app_version, AuthV4Verifier.curVersion)
                        put(HiveKeys.KEY_country, AuthV4Verifier.country)
                        put(HiveKeys.KEY_language, AuthV4Verifier.language)
                        put(HiveKeys.KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(HiveKeys.KEY_device_model, AuthV4Verifier.deviceModel)
                        put(HiveKeys.KEY_os_version, AuthV4Verifier.osVersion)
                        put(HiveKeys.KEY_os_api_level, if (osVersion == 0) JSONObject.NULL else osVersion)
                        put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting)
                        put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)
                        put(HiveKeys.KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(HiveKeys.KEY_android_id, AuthV4Verifier.androidId)
                        put(HiveKeys.KEY_mdn, AuthV4Verifier.mdn)
                        put(HiveKeys.KEY_zone, AuthV4Verifier.zone)
                        put(HiveKeys.KEY_did, AuthV4Verifier.did)
                    }.let {
                        protocol.setParam(HiveKeys.KEY_device, it)
                    }
                } else {
                    protocol.setParam(HiveKeys.KEY_device, JSONObject.NULL)
                }

                // The download block sends the verifier's country under both country and
                // device_country, and vendor_id and device_token as explicit JSON null.
                if (downloadRequestBody) {
                    JSONObject().apply {
                        put(HiveKeys.KEY_app_version, AuthV4Verifier.curVersion)
                        put(HiveKeys.KEY_os, Platform.platform)
                        put(HiveKeys.KEY_os_version, AuthV4Verifier.osVersion)
                        put(HiveKeys.KEY_os_api_level, if (osVersion == 0) JSONObject.NULL else osVersion)
                        put(HiveKeys.KEY_device_model, AuthV4Verifier.deviceModel)
                        put(HiveKeys.KEY_country, AuthV4Verifier.country)
                        put(HiveKeys.KEY_device_country, AuthV4Verifier.country)
                        put(HiveKeys.KEY_language, AuthV4Verifier.language)
                        put(HiveKeys.KEY_game_language, AuthV4Verifier.gameLanguage)
                        put(HiveKeys.KEY_referrer, referrerSender)
                        put(HiveKeys.KEY_advertising_id, AuthV4Verifier.advertisingId)
                        put(HiveKeys.KEY_android_id, AuthV4Verifier.androidId)
                        put(HiveKeys.KEY_mdn, AuthV4Verifier.mdn)
                        put(HiveKeys.KEY_vendor_id, JSONObject.NULL)
                        put(HiveKeys.KEY_device_token, JSONObject.NULL)
                        put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting)
                        put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)
                        put(HiveKeys.KEY_module_version, JSONObject().apply {
                            put(HiveKeys.KEY_hivev4, "4.21.1.0")
                            put("core", "1.0.0")
                            put(HiveKeys.KEY_interface_version, "4.21.1.0")
                            put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                        })
                    }.let {
                        protocol.setParam(HiveKeys.KEY_download, it)
                    }
                } else {
                    protocol.setParam(HiveKeys.KEY_download, JSONObject.NULL)
                }
                // When the agreement is not sent, the key is left out altogether, unlike the other
                // requests here that send JSON null; stored text that failed to parse also leaves
                // it out.
                if (isSendAgreementForPlayerInfo && agreedData != null) {
                    protocol.setParam(HiveKeys.KEY_agreement, agreedData)
                }
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, com.galvivo.ui.Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addSetInfo Exception: $e")
            }

            // Nothing in this method updates the agreement-sent flags or the sent-player list; the
            // reply goes to AuthV4Impl.addSetInfoCallback.
            protocol.request(AuthV4Impl.addSetInfoCallback(callback))
        }

        /**
         * Requests the domain whitelist with app, OS and SDK info and the local timestamp scheme
         * of getBlockedCountry; an os_api_level of 0 is sent as JSON null.
         */
        fun getWhitelistDomain(
            callback: (ResultAPI, GetWhitelistDomain) -> Unit
        ) {
            val protocol = Protocol<GetWhitelistDomain>()

            val curTime = System.currentTimeMillis()
            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val dateTime = curTime + timeOffset
            val osVersion = Android.OSVersionCode
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, if (osVersion == 0) JSONObject.NULL else osVersion)
                protocol.setParam(HiveKeys.KEY_timestamp, dateTime / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getWhitelistDomain Exception: $e")
            }

            protocol.request(AuthV4Impl.getWhitelistDomainCallback(callback))
        }

        /**
         * Suspend form of the metadata request, with the same reply handling as getAgreement.
         */
        suspend fun getMetadataInitInteraction():
                Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> {
            val protocol = Protocol<MetadataInitInteraction>()

            val curTime = System.currentTimeMillis()
            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val dateTime = curTime + timeOffset
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                // The device country is sent twice, under both country and device_country.
                protocol.setParam(HiveKeys.KEY_device_country, Android.country)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_timestamp, dateTime / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                // The game language here comes from Configuration, while most other requests take
                // it from ConfigurationImpl.hiveLanguage.
                protocol.setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }

            // Identical reply handling to getAgreement: failure returns early with an empty list,
            // a missing maintenance array gives an empty list, and an exception while reading it
            // becomes AuthV4InvalidResponseData.
            return (protocol.request() as MetadataInitInteraction).let { mi ->
                val resultAPI = mi.response.toResultAPI()
                if (!resultAPI.isSuccess){
                    return Triple(resultAPI, mi, ArrayList())
                } else {
                    try {
                        mi.response.maintenanceInfoJSONArray?.let {
                            Triple(resultAPI, mi, mi.response.getMaintenanceInfoList(it))
                        }
                    } catch (e: Exception) {
                        val err = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${mi.response}"
                        LoggerImpl.w(err)

                        Triple(ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild GetMetaData data: $err"
                        ), mi, ArrayList())
                    }
                } ?: Triple(resultAPI, mi, ArrayList())
            }
        }

        /**
         * Callback form: starts a coroutine on the IO dispatcher that runs the block from
         * AuthV4Impl, and returns immediately. The scope is created per call and not kept, so the
         * caller has no handle to cancel the work, and the callback runs on whatever thread that
         * block uses.
         */
        fun getMetadataInitInteraction(
            callback: (ResultAPI, MetadataInitInteraction) -> Unit
        ) {
            CoroutineScope(ioDispatcher).launch (block = AuthV4Impl.getMetadataInitInteractionCallback(callback))
        }

    }

    /**
     * Profile lookups and profile updates, each sent as its own Protocol with a callback from
     * AuthV4Impl.
     */
    object ProfileApi {
        fun getPlayer(
            playerIdList: ArrayList<Long>,
            callback: (ResultAPI, ArrayList<ProfileInfo>) -> Unit
        ) {
            val protocol = Protocol<GetPlayer>()
            // Player ids are copied into a JSONArray in list order and sent under the player_id
            // key as one array; an empty list sends an empty array. The callback receives the
            // ProfileInfo list built by AuthV4Impl.getPlayerCallback.
            JSONArray().apply {
                try {
                    playerIdList.forEach {
                        put(it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.let {
                try {
                    protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    protocol.setParam(HiveKeys.KEY_country, Android.country)
                    protocol.setParam(HiveKeys.KEY_player_id, it)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getPlayer Exception: $e")
                }

                protocol.request(AuthV4Impl.getPlayerCallback(callback))
            }
        }

        /**
         * Updates the player's profile with an image URL and a name for the given provider name,
         * authorized with the player's token.
         */
        fun upload(
            playerInfo: PlayerInfo,
            providerName: String,
            profileImageUrl: String,
            profileName: String,
            callback: (ResultAPI, Upload) -> Unit
        ) {
            val protocol = Protocol<Upload>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setParam(HiveKeys.KEY_idp_id, providerName)
                protocol.setParam(HiveKeys.KEY_profile_img, profileImageUrl)
                protocol.setParam(HiveKeys.KEY_profile_name, profileName)
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] upload Exception: $e")
            }

            protocol.request(AuthV4Impl.uploadCallback(callback))
        }

        /**
         * Same as upload but with raw image bytes, which are Base64-encoded before the parameters
         * are set; the provider is given as a ProviderType and sent as its value.
         */
        fun uploadFile(
            playerInfo: PlayerInfo,
            providerType: ProviderType,
            profileImageData: ByteArray,
            profileName: String,
            callback: (ResultAPI, UploadFile) -> Unit
        ) {
            val protocol = Protocol<UploadFile>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            // Encoding runs outside the try block. Every 3 input bytes become 4 characters, so a
            // 3,000-byte image becomes 4,000 characters before line breaks, and the CRLF flag
            // keeps line wrapping with each line ending in CR LF.
            val profileImage: String = Base64.encodeToString(profileImageData, Base64.CRLF)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setParam(HiveKeys.KEY_idp_id, providerType.value)
                protocol.setParam(HiveKeys.KEY_image_data, profileImage)
                protocol.setParam(HiveKeys.KEY_profile_name, profileName)
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] uploadFile Exception: $e")
            }

            protocol.request(AuthV4Impl.uploadFileCallback(callback))
        }
    }

    object Membership {
        /**
         * Requests a session for the player; the player token is sent both as the player_token
         * parameter and in the Authorization header. The callback receives two Strings besides the
         * GetSession reply.
         */
        fun getSession(
            playerInfo: PlayerInfo,
            callback: (ResultAPI, GetSession, String, String) -> Unit
        ) {
            val protocol = Protocol<GetSession>()

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_os, Platform.platform)
                protocol.setParam(HiveKeys.KEY_device_model, Android.deviceModel)
                protocol.setParam(HiveKeys.KEY_country, Android.country)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setParam(HiveKeys.KEY_player_token, playerInfo.playerToken)
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getSession Exception: $e")
            }

            protocol.request(AuthV4Impl.getSessionCallback(callback))
        }
    }
}
