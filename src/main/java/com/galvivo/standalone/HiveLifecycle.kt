/*
 * Keeps the signed-in account and passes setup, sign-in, sign-out and reset events to
 * HiveSdkLifecycle, its only listener. Sign-out and reset both clear the account.
 */
package com.galvivo.standalone

import com.galvivo.HiveSdkLifecycle
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property

/**
 * Fires the SDK events to HiveSdkLifecycle and keeps the signed-in account.
 */
object HiveLifecycle {
    interface HiveLifecycleListener {
        fun onSetupFinished()
        fun onInitializeFinished()
        fun onSignIn(hiveAccount: HiveAccount)
        fun onSignOut()
        fun onProcessUri(uri: String)
        fun onReset()
    }

    class HiveAccount(val did: String, val vid: String? = null, val uid: String? = null)

    private val listener: HiveLifecycleListener = HiveSdkLifecycle
    private var account: HiveAccount? = null

    /** The signed-in account, else one with the device id alone. */
    fun getAccount(): HiveAccount = account ?: HiveAccount(Property.INSTANCE.getValue(AuthV4Keys.DID) ?: "")

    fun getRecentHiveAccount(): HiveAccount? = account

    fun setupFinished() = listener.onSetupFinished()

    fun signIn(account: HiveAccount) {
        // Stored before notifying, so the listener already sees the new account through getAccount
        // and getRecentHiveAccount.
        this.account = account
        listener.onSignIn(account)
    }

    fun signOut() {
        account = null
        listener.onSignOut()
    }

    fun reset() {
        account = null
        listener.onReset()
    }
}
