/*
 * Plain stand-in for Google sign-in (no Google service is called). The device's Google account is
 * whatever a test or run sets with setDeviceAccount; without one, sign-in fails. Silent sign-in
 * gives the account of the last interactive sign-in until sign-out.
 */
package com.galvivo.idp.google

import android.os.Handler
import android.os.Looper
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.idp.interfaces.GoogleSignIn
import com.galvivo.idp.interfaces.GoogleSignIn.GoogleAccount

class GoogleSignInStandIn : GoogleSignIn {
    /** The settings file's googleServerClientId, else a stand-in id. */
    override val googleServerClientId: String
        get() = ConfigurationImpl.value("googleServerClientId") ?: "stand-in-server-client-id.apps.googleusercontent.com"
    override val googleAppId: String get() = "100000000001"

    override fun silentSignIn(callback: (Boolean, String?, GoogleAccount?) -> Unit) = post {
        val account = signedIn
        callback(account != null, if (account == null) "Sign-in required." else null, account)
    }

    override fun signIn(callback: (Boolean, String?, GoogleAccount?) -> Unit) = post {
        signedIn = deviceAccount
        callback(signedIn != null, if (signedIn == null) "No Google account on this device." else null, signedIn)
    }

    override fun signOut(callback: (Boolean, String?) -> Unit) = post {
        signedIn = null
        callback(true, null)
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        @Volatile private var deviceAccount: GoogleAccount? = null
        /** The account of the last interactive sign-in, until sign-out. */
        @Volatile var signedIn: GoogleAccount? = null
            private set

        /** Sets the device's Google account (null: none); an earlier sign-in stays until sign-out or reset. */
        fun setDeviceAccount(account: GoogleAccount?) {
            deviceAccount = account
        }

        /** No device account, no sign-in, and Play Games signed out and empty. */
        fun reset() {
            deviceAccount = null
            signedIn = null
            GooglePlayGamesStandIn.reset()
        }

        fun getDeviceAccount(): GoogleAccount? = deviceAccount
    }
}
