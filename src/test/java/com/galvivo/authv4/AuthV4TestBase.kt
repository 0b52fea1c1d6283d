/*
 * Gives authentication tests a shared reset and blocking helpers over the callback-based AuthV4
 * API. Before each test, start clears the provider-changed listener, the StandInServer state, the
 * Google sign-in state and the Google adapter's logged-in flag. It then builds a fresh activity,
 * drops the stored device id and resets AuthV4, so no state carries over between tests. await
 * turns a listener call into a return value: it records each answer and idles the test loop until
 * one arrives. setup, signIn and signOut are built on await, and guest chains setup with a guest
 * sign-in and asserts that both succeed.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.TestSupport
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.idp.google.GoogleSignInStandIn
import com.gcp.hiveserver.StandInServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric

/**
 * An empty subclass gives Robolectric a concrete HiveActivity to build and launch.
 */
class AuthTestActivity : HiveActivity()

/** Starts an activity extending HiveActivity on a fresh stand-in server, with no device id and no stored player. */
abstract class AuthV4TestBase {
    @Before
    fun start() {
        AuthV4.setProviderChangedListener(null)
        StandInServer.reset()
        GoogleSignInStandIn.reset()
        // The !! fails the test here if no Google adapter is registered. Clearing the flag keeps a
        // Google login from an earlier test from counting as signed in.
        AuthV4ProviderAdapter.getProviderAdapter(ProviderType.GOOGLE)!!.isLogIn = false
        Robolectric.buildActivity(AuthTestActivity::class.java).setup()
        // The device id is removed after the activity is set up, so anything stored during
        // activity startup is also cleared before AuthV4.reset runs.
        Property.INSTANCE.removeValue(AuthV4Keys.DID)
        AuthV4.reset()
    }

    /**
     * Passes call a callback that appends each answer, idles until at least one has arrived, and
     * returns it. single() fails the test if the callback fired more than once by then.
     */
    protected fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val got = ArrayList<T>()
        call { got.add(it) }
        TestSupport.idleUntil { got.isNotEmpty() }
        return got.single()
    }

    /** (result, isAutoSignIn, did) */
    protected fun setup() = await<Triple<ResultAPI, Boolean, String>> { cb ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>) =
                cb(Triple(result, isAutoSignIn, did))
        })
    }

    /**
     * Wraps a Kotlin lambda in the sign-in listener interface, so it can feed await or append to a
     * list.
     */
    protected fun signInListener(cb: (Pair<ResultAPI, PlayerInfo>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo) = cb(result to playerInfo)
    }

    protected fun signIn(type: ProviderType) = await { cb -> AuthV4.signIn(type, signInListener(cb)) }

    protected fun signOutListener(cb: (ResultAPI) -> Unit) = object : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) = cb(result)
    }

    protected fun signOut() = await { cb -> AuthV4.signOut(signOutListener(cb)) }

    /** Setup, then a guest sign-in. */
    protected fun guest(): PlayerInfo {
        assertTrue(setup().first.isSuccess)
        // The result's string form is the assertion message, so a failed guest sign-in shows its
        // error.
        return signIn(ProviderType.GUEST).also { assertTrue(it.first.toString(), it.first.isSuccess) }.second
    }
}
