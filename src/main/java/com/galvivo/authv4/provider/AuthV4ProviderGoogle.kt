/*
 * Adapts a GoogleSignIn implementation, looked up once through IdpManager, to the provider adapter
 * contract for the GOOGLE type. Login needs a non-blank server client id, tries a silent sign-in,
 * then an interactive one, and on success copies the account's id, token, name and photo into the
 * inherited provider state and sets isLogIn. Logout calls GoogleSignIn only while isLogIn is true,
 * and it clears that same state when sign-out succeeds. Profile and friends requests answer their
 * listeners through mainThreadHandler.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.idp.IdpManager
import com.galvivo.idp.interfaces.GoogleSignIn

internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {

    /**
     * Resolved on first access and then cached, so it stays null for the object's lifetime if
     * IdpManager returns nothing or an object that is not a GoogleSignIn.
     */
    private val googleSignIn: GoogleSignIn? by lazy {
        IdpManager.getIdp(GoogleSignIn::class.java.name) as? GoogleSignIn
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] login()")

        if (null == giSignIn()) {
            LoggerImpl.w("[AuthV4GoogleSignIn] login - GoogleSignIn does not exist.")
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, "GoogleSignIn does not exist."))
            return
        }

        // isProvisionalKey returns false when googleServerClientId is null or blank, so no sign-in
        // is attempted and the listener gets a missing-key result.
        if (isProvisionalKey()) {
            giSignIn()?.apply {
                // Try a silent sign-in first and fall back to the interactive sign-in.
                silentSignIn { silentSuccess, silentMessage, silentAccount ->
                    if (silentSuccess && silentAccount != null) {
                        LoggerImpl.d("[AuthV4GoogleSignIn] silentSignIn Success.")
                        signInSuccessful(silentAccount, listener)
                        return@silentSignIn
                    }

                    LoggerImpl.w("[AuthV4GoogleSignIn]: silentSignIn failed. : $silentMessage\n Try signIn.")
                    // The interactive sign-in runs only after the silent one fails, and a reported
                    // success with a null account also counts as a failure.
                    signIn { success, message, account ->
                        if (success && account != null) {
                            LoggerImpl.d("[AuthV4GoogleSignIn] signIn Success.")
                            signInSuccessful(account, listener)
                        } else {
                            LoggerImpl.w("[AuthV4GoogleSignIn] signIn failed. : $message")
                            listener.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin, message))
                        }
                    }
                }
            } ?: listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        } else {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
        }
    }

    private fun signInSuccessful(account: GoogleSignIn.GoogleAccount, listener: ProviderLoginListener) {
        // A null openId is stored as an empty string, which is the same value logout resets it to.
        myProviderInfo.providerUserId = account.openId ?: ""
        userToken = account.openIdToken
        userName = account.displayName
        userProfileImage = account.photoUrl
        myProviderInfo.providerAppId = giSignIn()?.googleAppId
        isLogIn = true
        // The state is filled in before the listener is notified, so the listener can already read
        // the new provider info.
        listener.onProviderLoginListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
        LoggerImpl.d("[AuthV4GoogleSignIn] signInSuccessful: $myProviderInfo")
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] logout()")
        // Without a prior successful login, signOut is never called and the result is CANCELED
        // with the need-sign-in code.
        if (isLogIn) {
            // The fallback after the call reports not supported when giSignIn() is null.
            giSignIn()?.signOut { success, message ->
                if (success) {
                    LoggerImpl.d("[AuthV4GoogleSignIn] signOut Success.")
                    myProviderInfo.providerUserId = ""
                    userToken = null
                    userName = null
                    userProfileImage = null
                    myProviderInfo.providerAppId = null
                    isLogIn = false
                    listener.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                } else {
                    LoggerImpl.d("[AuthV4GoogleSignIn] signOut failed.")
                    // A failed sign-out leaves the token, the profile fields and isLogIn
                    // unchanged.
                    listener.onProviderLogoutListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogout, message))
                }
            } ?: listener.onProviderLogoutListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        } else {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Failed Sign-Out. Need Google Sign-In first."))
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso is ignored, so both overloads behave the same.
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i("[AuthV4GoogleSignIn] getProfile()")

        // Only the stored photo URL is checked; nothing is fetched, and a non-blank URL yields a
        // default ResultAPI.
        val ret = if (userProfileImage.isNullOrBlank()) {
            val errMsg = "[AuthV4GoogleSignIn] getProfile : userProfileImage is null or blank."
            LoggerImpl.w(errMsg)
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile, errMsg)
        } else {
            ResultAPI()
        }

        // The result is posted to the main thread even when the listener is null, in which case
        // the posted block does nothing.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(ret)
        }
    }

    override fun isProvisionalKey(): Boolean {
        return giSignIn()?.googleServerClientId?.isNotBlank() ?: false
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4GoogleSignIn] getFriends() - Google is not supported provider.")
        // The not-supported result is delivered with a null friends list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[AuthV4GoogleSignIn] getFriends() - Google is not supported provider."
                )
                , null
            )
        }
    }

    private fun giSignIn(): GoogleSignIn?{
        return googleSignIn
    }
}
