/*
 * The result every SDK listener receives: a numeric code, a finer Code enum value and an optional
 * message. Success depends only on the numeric code, so a result built with code 0 counts as
 * successful whatever its errorCode is.
 */
package com.galvivo

class ResultAPI(val code: Int, val errorCode: Code, val message: String?) {
    constructor(code: Int, errorCode: Code) : this(code, errorCode, null)
    /**
     * The no-argument form is the plain success result: code 0, Code.Success and no message.
     */
    constructor() : this(SUCCESS, Code.Success)

    val isSuccess: Boolean get() = code == SUCCESS

    override fun toString() = "ResultAPI(code=$code, errorCode=$errorCode, message=$message)"

    enum class Code {
        Success, RealNameVerification, RefundUser,
        AuthV4AlreadyAuthorized, AuthV4ConflictPlayer, AuthV4InvalidCertification, AuthV4InvalidProviderType,
        AuthV4InvalidResponseData, AuthV4InvalidSession, AuthV4NetworkError, AuthV4ServerResponseError,
        AuthV4UserInBlacklist, AuthV4ProviderMissingKey, AuthV4ProviderNotSupportGetFriends,
        AuthV4GoogleNeedSignIn, AuthV4GoogleNotSupported, AuthV4GoogleResponseFailLogin,
        AuthV4GoogleResponseFailLogout, AuthV4GoogleResponseFailUploadProfile, AuthV4CancelDialog, AuthV4WebViewError,
        IAPInvalidParam, IAPInvalidShopData, IAPNotPaid
    }

    companion object {
        /**
         * Zero is success and every failure code is negative; AuthV4Impl checks CONFLICT_PLAYER to
         * detect a link conflict, and it builds INVALID_SESSION, INVALID_PARAM, AUTHORIZED and
         * RESPONSE_FAIL results itself.
         */
        const val SUCCESS = 0
        const val CANCELED = -1
        const val INVALID_PARAM = -2
        const val NETWORK = -3
        const val RESPONSE_FAIL = -4
        const val AUTHORIZED = -5
        const val CONFLICT_PLAYER = -6
        const val BLACKLIST = -7
        const val INVALID_SESSION = -8
        const val NOT_SUPPORTED = -9
    }
}
