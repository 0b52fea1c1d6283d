package com.galvivo.idp.interfaces

interface GoogleSignIn {
    class GoogleAccount(val openId: String?, val openIdToken: String?, val displayName: String?, val photoUrl: String?)

    /** Non-blank when the app is set up for Google sign-in. */
    val googleServerClientId: String?
    val googleAppId: String?

    /** Signs in with the account of an earlier interactive sign-in, without any screen. */
    fun silentSignIn(callback: (success: Boolean, message: String?, account: GoogleAccount?) -> Unit)
    fun signIn(callback: (success: Boolean, message: String?, account: GoogleAccount?) -> Unit)
    fun signOut(callback: (success: Boolean, message: String?) -> Unit)
}
