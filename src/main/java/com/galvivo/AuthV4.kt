/*
 * Public sign-in and account facade: each top-level call writes a called log, passes its arguments
 * unchanged to AuthV4Impl, then writes a return log. Results come back through the listener
 * interfaces declared here. The nested Helper object follows the same pattern for a higher-level
 * account flow and game features, but it picks one of two helper objects on every call from a
 * configuration flag. The shared data types travel with these calls: ProviderType names providers,
 * PlayerInfo adds a token, a did string and per-provider ProviderInfo maps to ProfileInfo and can
 * round-trip through a string, and maintenance results use AuthV4MaintenanceInfo.
 * ConflictSingleViewInfo gathers game values and needs getPlayerData called before ToJSONObject
 * for them to appear.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4Helper
import com.galvivo.authv4.helper.AuthV4HelperLegacy
import com.galvivo.authv4.helper.AuthV4HelperPlayGames
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

/**
 * Holds no state besides TAG, so any ordering between calls, such as setup before sign-in, is
 * enforced by AuthV4Impl if at all, never by this object.
 */
object AuthV4 {
    /**
     * Resolves to "AuthV4" and tags every log written by the top-level methods; Helper has its own
     * tag.
     */
    val TAG: String = AuthV4::class.java.simpleName

    fun isAutoSignIn(): Boolean {

        LoggerImpl.apiCalledLog(TAG, "")

        // The value is passed through unchanged; this method only adds the two log entries around
        // it.
        val isAutoSignIn = AuthV4Impl.isAutoSignIn()

        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $isAutoSignIn")

        return isAutoSignIn
    }

    @Deprecated("4.10.1")
    fun getAgeGateU13(): Boolean {

        LoggerImpl.apiCalledLog(TAG, "")

        // Reads the flag straight from Configuration instead of going through AuthV4Impl like the
        // other getters.
        val result = Configuration.ageGateU13

        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $result")

        return result
    }



    /**
     * May return null; the return log uses a safe call, so it prints "getPlayerInfo : null" rather
     * than throwing when there is no player.
     */
    fun getPlayerInfo(): PlayerInfo? {

        LoggerImpl.apiCalledLog(TAG, "")

        val playerInfo = AuthV4Impl.getPlayerInfo()
        // Logs the whole object through PlayerInfo.toString, which includes every field and each
        // provider entry.
        LoggerImpl.iL(TAG, "PlayerInfo : $playerInfo")

        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${playerInfo?.playerId}")

        return playerInfo
    }

    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns the list object from AuthV4Impl without copying; Helper.getIdpList is the
        // variant that hands out a fresh ArrayList.
        val list = AuthV4Impl.getIdpList()
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return list
    }


    /**
     * Unlike the other facade methods, this writes no called log, only the return log after
     * AuthV4Impl.setup returns.
     */
    fun setup(listener: AuthV4SetupListener?) {
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        // Reads providerType.value for the log, so providerType must be non-null here, unlike
        // connect and disconnect, which accept null.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.value, listener))
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        // Only the listener is logged; authKey goes to AuthV4Impl without appearing in any log
        // entry.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.signInWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun signOut(listener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun playerDelete(listener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.playerDelete(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * Accepts a null providerType and forwards it as is; any null handling is up to
     * AuthV4Impl.connect.
     */
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = " + listener))
        AuthV4Impl.connectWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun disconnectWithName(providerName: String?, listener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerName = " + providerName + ", listener = " + listener))
        // Calls the String overload of AuthV4Impl.disconnect, so the provider is matched by name
        // rather than by ProviderType, which lets names outside the enum be used.
        AuthV4Impl.disconnect(providerName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener))
        // The chosen player id is forwarded, and the outcome arrives through the same
        // AuthV4SignInListener callback that sign-in uses, with a PlayerInfo.
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // A null playerIdList is forwarded unchanged; the profiles arrive as a list of ProfileInfo
        // in AuthV4GetProfileListener.
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun showSignIn(listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showConflictSelection(currentPlayerData: Map<String, Any?>?, conflictPlayerData: Map<String, Any?>?, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Both player maps are handed over as given, including nulls; this layer builds or checks
        // nothing.
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener))
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // additionalInfo is non-null at this boundary but is not logged.
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(listener: AuthV4ShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        // The same AuthV4CheckProviderListener type is used by setProviderChangedListener, so one
        // implementation can serve both calls.
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        // isShow is forwarded unchanged; the answer is a list of AuthV4MaintenanceInfo delivered
        // to the listener.
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Although marked deprecated, it still forwards to AuthV4Impl, so existing callers keep
        // working.
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        // Shares AuthV4MaintenanceListener with checkMaintenance, so results from both calls
        // arrive in the same list-of-AuthV4MaintenanceInfo shape.
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        // Logs before and after delegating; what gets cleared is decided entirely by
        // AuthV4Impl.reset.
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The permission list is forwarded but not logged; an empty list is passed on just the
        // same.
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }



    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // providerType is non-null here and is echoed back in onGetProviderFriendsList together
        // with a map from String keys to Long values.
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }



    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // These last two entry points take non-null listeners, unlike most of the facade, so
        // Kotlin callers cannot pass null.
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }



    /**
     * Each constant's value equals its own name, and index runs from 0 to 15 before jumping to 98
     * and 99, so index cannot be used as a position in values().
     */
    enum class ProviderType(val value: String, val index: Int) : Serializable {
        GUEST("GUEST", 0),
        HIVE("HIVE", 1),
        FACEBOOK("FACEBOOK", 2),
        GOOGLE("GOOGLE", 3),
        QQ("QQ", 4),
        WEIBO("WEIBO", 5),
        VK("VK", 6),
        WECHAT("WECHAT", 7),
        APPLE("APPLE", 8),
        SIGNIN_APPLE("SIGNIN_APPLE", 9),
        LINE("LINE", 10),
        TWITTER("TWITTER", 11),
        WEVERSE("WEVERSE", 12),
        NAVER("NAVER", 13),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES", 14),
        HUAWEI("HUAWEI", 15),
        CUSTOM("CUSTOM", 98),
        AUTO("AUTO", 99);

        companion object {

            /**
             * Filled once when the companion is initialised and keyed by value, giving
             * constant-time lookups from the string form.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                for (providerType in values()) {
                    map[providerType.value] = providerType
                }
            }

            /**
             * Exact, case-sensitive match: "GOOGLE" gives GOOGLE, while "google" or an unknown
             * name gives null, which ProviderInfo turns into CUSTOM.
             */
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * Maps integer action codes to constants; UNDEFINED uses -1.
     */
    enum class AuthV4MaintenanceActionType(private val value: Int) {
        UNDEFINED(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3);

        fun getValue(): Int {
            return this.value
        }

        fun getStringValue(): String? {
            // Decimal text of the code, for example DONE gives "3" and UNDEFINED gives "-1".
            return value.toString()
        }

        companion object {
            /**
             * Only codes 0 to 3 map to a constant; every other value gives null, including -1, so
             * findValue never returns UNDEFINED.
             */
            fun findValue(value: Int): AuthV4MaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    /**
     * Open so that PlayerInfo can extend it; the no-argument constructor leaves playerId 0 and
     * both strings empty.
     */
    open class ProfileInfo : DataModel, Serializable {
        var playerId: Long = 0
        var playerName: String = ""
        var playerImageUrl: String = ""

        constructor()
        constructor(playerId: Long, playerName: String, playerImageUrl: String) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }


        override fun toString(): String {
            // Builds a multi-line text using the runtime class name, so a PlayerInfo instance
            // would be labelled PlayerInfo, although PlayerInfo overrides this anyway.
            return javaClass.getSimpleName() + " =\n    playerId: " + playerId + "\n    playerName: " + playerName +
                    "\n    playerImageUrl: " + playerImageUrl + "\n\n"
        }

        companion object {
            /**
             * A fixed id for Java serialization; changing it stops instances serialized with the
             * old id from being read back.
             */
            private const val serialVersionUID: Long = 4839752348329L
        }
    }

    /**
     * Adds session data and linked providers to the profile fields, and can be turned into a
     * string and back through serialize and deserialize.
     */
    class PlayerInfo : ProfileInfo, Serializable {
        var playerToken: String = ""
        var did: String = ""
        /**
         * Built-in providers are keyed by ProviderType, while customProviderInfoData is keyed by
         * plain name strings.
         */
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()
        var customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()

        constructor() : super()
        /**
         * This constructor leaves customProviderInfoData as an empty map; both constructors store
         * the caller's maps by reference, so later changes to those maps show up here.
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }

        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>, customProviderInfoData: HashMap<String, ProviderInfo>) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        fun serialize(): String {
            // Delegates to Android.serialize; deserialize is its counterpart and accepts only a
            // PlayerInfo back.
            return Android.serialize(this)
        }

        /**
         * Derived on each read: true only when both provider maps are empty, so a single entry in
         * either map, for example GOOGLE in providerInfoData, makes the player count as not a
         * guest.
         */
        val isGuest: Boolean
            get() = providerInfoData.isEmpty() && customProviderInfoData.isEmpty()

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(javaClass.simpleName).append(" =\n")
            sb.append("    playerId : ").append(playerId).append("\n")
            sb.append("    playerName : ").append(playerName).append("\n")
            sb.append("    playerImageUrl : ").append(playerImageUrl).append("\n")
            sb.append("    playerToken : ").append(playerToken).append("\n")
            sb.append("    did : ").append(did).append("\n")


            sb.append("    providerInfoData : ").append("\n\n")
            // HashMap key order is unspecified, so provider lines can appear in a different order
            // from one run to the next.
            for (key in providerInfoData.keys) {
                sb.append("    ").append(key).append(" : ").append(providerInfoData[key]).append("\n")
            }

            sb.append("    customProviderInfoData : ").append("\n\n")
            for (key in customProviderInfoData.keys) {
                sb.append("    ").append(key).append(" : ").append(customProviderInfoData[key]).append("\n")
            }

            return sb.toString()
        }

        companion object {


            /**
             * Returns null instead of throwing in three cases: null or blank input, any exception
             * from Android.deserialize, or a decoded object that is not a PlayerInfo.
             */
            fun deserialize(hexString: String?): PlayerInfo? {
                return if (hexString.isNullOrBlank()) {
                    null
                } else {
                    try {
                        val obj = Android.deserialize(hexString)

                        // The type check turns a decoded object of the wrong type into null, so a
                        // caller gets either a PlayerInfo or nothing.
                        when (obj) {
                            is PlayerInfo -> {
                                obj
                            }
                            else -> null
                        }

                    } catch (e: Exception) {
                        null
                    }
                }
            }

            private const val serialVersionUID: Long = 3738492374234L
        }
    }

    /**
     * Describes one linked provider account. Every constructor ends by setting providerType,
     * either directly or through another constructor.
     */
    class ProviderInfo : DataModel, Serializable {
        var providerName: String = ""
        /**
         * Declared lateinit but assigned in every constructor path, so reading it on a constructed
         * instance never throws.
         */
        lateinit var providerType: ProviderType
        var providerUserId: String = ""
        /**
         * Null unless the three-argument constructors receive a value; the shorter constructors
         * pass null.
         */
        var providerAppId: String? = null
        /**
         * No constructor sets this, so it stays empty until it is assigned afterwards.
         */
        var providerEmail: String = ""


        /**
         * Takes providerName from the type's value, so ProviderInfo(ProviderType.LINE, "u1", null)
         * gets the name "LINE".
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) {
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * The given name is kept verbatim while the type is looked up: "NAVER" gives type NAVER,
         * but "naver" or "myidp" give CUSTOM, with providerName still "naver" or "myidp".
         */
        constructor(providerName: String, providerUserId: String, providerAppId: String?) {
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * Shortcut that gives an empty user id and a null app id.
         */
        constructor(providerType: ProviderType) : this(providerType, "",null)

        constructor(providerType: ProviderType, providerUserId: String) : this(providerType, providerUserId, null)

        // Unknown names are kept as CUSTOM providers
        constructor(providerName: String, providerUserId: String) : this(providerName, providerUserId, null)

        override fun toString(): String {
            // Lists all five fields, including a null providerAppId as "null".
            return String.format("\n      providerName: %s\n      providerType: %s\n      providerUserId: %s" +
                    "\n      providerAppId: %s\n      providerEmail: %s\n",
                    providerName, providerType, providerUserId, providerAppId, providerEmail)
        }

        companion object {
            private const val serialVersionUID: Long = 9834592837492L
        }
    }
    //AuthV4MaintenanceInfo
    open class AuthV4MaintenanceInfo : DataModel {
        /**
         * Each of the three constructors assigns every lateinit field, so none of them can throw
         * when read after construction.
         */
        lateinit var title: String
        lateinit var message: String
        lateinit var button: String
        lateinit var action: AuthV4MaintenanceActionType
        lateinit var url: String
        var remainingTime = 0
        lateinit var startDate: String
        lateinit var endDate: String
        /**
         * customerButton and customerLink are set only by the ten-argument constructor; otherwise
         * they stay empty.
         */
        var customerButton: String = ""
        var customerLink: String = ""
        /**
         * Set only by the constructor that takes a list; no constructor sets both these extra
         * buttons and the customer fields.
         */
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, exButtons: List<AuthV4MaintenanceExtraButton>) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        override fun toString(): String {
            // The text covers every field except exButtons, so extra buttons never appear in this
            // output.
            return ("AuthV4MaintenanceInfo: "
                    + "\n    title: " + title
                    + "\n    message: " + message
                    + "\n    button: " + button
                    + "\n    action: " + action
                    + "\n    url: " + url
                    + "\n    remainingTime: " + remainingTime
                    + "\n    startDate: " + startDate
                    + "\n    endDate: " + endDate
                    + "\n    customerButton: " + customerButton
                    + "\n    customerLink: " + customerLink
                    + "\n\n")
        }
    }

    /**
     * One additional maintenance button with its own action code, URL and label, held in
     * AuthV4MaintenanceInfo.exButtons.
     */
    class AuthV4MaintenanceExtraButton(
        var action: AuthV4MaintenanceActionType,
        var url: String,
        var button: String
    )

    interface AuthV4SetupListener {
        /**
         * Carries the setup result, whether auto sign-in applies, the did string and the list of
         * provider types.
         */
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>)
    }

    interface AuthV4SignInListener {
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo)
    }

    interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI)
    }

    interface AuthV4ConnectListener {
        /**
         * Along with the result, it receives a PlayerInfo, which by its parameter name describes
         * the player that conflicts with the connection.
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo)
    }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    interface AuthV4GetProfileListener {
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>)
    }

    interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo)
    }

    interface AuthV4MaintenanceListener {
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>)
    }

    interface AuthV4ProviderFriendsListener {
        /**
         * The map goes from String keys to Long values, with the providerType of the request
         * echoed back.
         */
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>)
    }

    interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    interface AuthV4GetHiveTalkPlusLoginTokenListener {
        fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String)
    }

    /**
     * Mirrors the facade's log, delegate and log pattern, but sends each call to whichever helper
     * getHelper returns at that moment.
     */
    object Helper {
        val TAG = Helper::class.java.simpleName

        /**
         * Evaluated on every call rather than cached, so a change to googleLegacySupport affects
         * the next call immediately.
         */
        private fun getHelper(): AuthV4Helper =
            if (com.gcp.hivecore.Configuration.googleLegacySupport) AuthV4HelperLegacy else AuthV4HelperPlayGames

        fun getIdpList(): ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")
            // A shallow copy into a new ArrayList, so the caller can change the returned list
            // without touching the one from AuthV4.getIdpList.
            val arrayList = arrayListOf<ProviderType>()
            // Goes through AuthV4.getIdpList, so this also writes the facade's call and return
            // logs under the AuthV4 tag.
            arrayList.addAll(AuthV4.getIdpList())
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return arrayList
        }

        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {

            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            // Like every forwarder below, it reads the helper choice at call time and passes the
            // listener through unchanged.
            getHelper().syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signIn(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            // The only account-flow method here that accepts a null listener; signOut, connect and
            // the rest require one.
            getHelper().signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun playerDelete(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().playerDelete(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            // Overload that also hands a prepared ConflictSingleViewInfo to the helper along with
            // the listener.
            getHelper().showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")

        }

        fun showAchievements(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsReveal(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // Delegates to the overload with a null listener, so each call writes two called
            // entries and two return entries under the Helper tag.
            achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            getHelper().achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsUnlock(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // Same pattern: the one-argument form is the two-argument form with a null listener,
            // and it logs twice.
            achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            getHelper().achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            // Both the id and the increment are logged, for example "level_a, 5".
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            getHelper().achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showLeaderboard(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            getHelper().showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            // Only leaderboardId is logged; the score goes to the helper without being logged.
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            getHelper().leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        interface AuthV4HelperListener {
            /**
             * One callback shape for every Helper operation: a result and a PlayerInfo.
             */
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo)
        }

        // conflict Single View 관련 Class
        class ConflictSingleViewInfo(val playerId: Long) {

            // 추가 해야 되는 값을 받을 HashMap
            private var playerData: MutableMap<String, Any> = mutableMapOf()
            /**
             * Every setValue overload writes into this map as a String, so numbers are stored as
             * text.
             */
            private var gameData: MutableMap<String, Any> = mutableMapOf()

            fun setValue(key: String, value: Double) {
                // Converts with toString, so 2.5 is stored as "2.5" and 1e20 as "1.0E20".
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                gameData[key] = value

            }

            fun setValue(key: String, value: Int) {
                // 42 is stored as "42", the same as passing "42" to the String overload.
                setValue(key, value.toString())
            }

            fun setGameData(gameData: MutableMap<String, Any>) {
                // Replaces the map with the caller's own object, so later setValue calls write
                // into that caller's map, and earlier values are dropped.
                this.gameData = gameData
            }

            /**
             * Puts gameData into playerData under "game_data" and returns the live map, so changes
             * the caller makes to it also change later JSON output.
             */
            fun getPlayerData(): MutableMap<String, Any> {
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * playerData only holds "game_data" after getPlayerData has run; if ToJSONObject is
             * called first, conflictSingleViewInfo is an empty object. If anything throws, the
             * result is an empty JSONObject, which does not even include playerId.
             */
            fun ToJSONObject(): JSONObject {
                return try {
                    JSONObject().apply {
                        put("playerId", playerId)
                        put(
                            "conflictSingleViewInfo",
                            JSONObject().apply {
                                for (key in playerData.keys) {
                                    // JSONObject.wrap turns the nested game map into a JSONObject,
                                    // so {"level":"3"} ends up as
                                    // conflictSingleViewInfo.game_data.level.
                                    put(key, JSONObject.wrap(playerData[key]))
                                }
                            })
                    }
                } catch (e: Throwable) {
                    JSONObject()
                }
            }

        }
    }
}
