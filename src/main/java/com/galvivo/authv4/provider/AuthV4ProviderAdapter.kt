/*
 * Defines the activity callbacks a login provider can receive, a forwarder that passes each
 * callback on to a set of registered providers, and the abstract provider adapter with its user
 * fields and listener interfaces. The adapter's companion is itself the forwarder.
 * getProviderAdapter registers each adapter it returns, so the host only has to feed activity
 * events into the companion for them to reach every adapter handed out so far. An adapter receives
 * activity callbacks only after it has been obtained through getProviderAdapter.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Activity callbacks a provider may take. The defaults do nothing.
 */
open class ProviderActivityHooks {
    open fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onActivityNewIntent(intent: Intent?) {}
    open fun onActivityStarted() {}
    open fun onActivityResumed(activity: Activity) {}
    open fun onActivitySaveInstanceState(outState: Bundle) {}
    open fun onActivityStopped() {}
    open fun onActivityDestroyed() {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}

/**
 * Hands each activity callback on to every adapter in [adapters].
 */
open class ProviderActivityForwarder : ProviderActivityHooks() {
    /**
     * Copy-on-write set: each forEach below walks a snapshot, so an adapter added during a
     * callback is reached only from the next callback on. Adding the same adapter twice keeps one
     * entry.
     */
    protected val adapters = CopyOnWriteArraySet<ProviderActivityHooks>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = adapters.forEach { it.onActivityCreated(activity, savedInstanceState) }
    override fun onActivityNewIntent(intent: Intent?) = adapters.forEach { it.onActivityNewIntent(intent) }
    override fun onActivityStarted() = adapters.forEach { it.onActivityStarted() }
    override fun onActivityResumed(activity: Activity) = adapters.forEach { it.onActivityResumed(activity) }
    override fun onActivitySaveInstanceState(outState: Bundle) = adapters.forEach { it.onActivitySaveInstanceState(outState) }
    override fun onActivityStopped() = adapters.forEach { it.onActivityStopped() }
    override fun onActivityDestroyed() = adapters.forEach { it.onActivityDestroyed() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = adapters.forEach { it.onActivityResult(requestCode, resultCode, data) }
}

abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) : ProviderActivityHooks() {

    /**
     * Holds the provider type plus the user and app ids. userId and idpAppId read and write
     * straight through to it, so those two properties hold no value of their own.
     */
    val myProviderInfo = AuthV4.ProviderInfo(idpType)

    /** The same value as myProviderInfo.providerUserId. */
    var userId: String
        get() = myProviderInfo.providerUserId
        set(value) { myProviderInfo.providerUserId = value }

    /** The same value as myProviderInfo.providerAppId. */
    var idpAppId: String?
        get() = myProviderInfo.providerAppId
        set(value) { myProviderInfo.providerAppId = value }

    var userToken: String? = null
    var userCode: String? = null
    var userName: String? = null
    var userProfileImage: String? = null
    var idpGetEmailState = false
    var isLogIn = false
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread a provider's callback arrives on.
     */
    val mainThreadHandler = Handler(Looper.getMainLooper())

    abstract fun login(listener: ProviderLoginListener)
    abstract fun logout(listener: ProviderLogoutListener)
    abstract fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)
    abstract fun getProfile()
    abstract fun getProfile(listener: ProviderGetProfileListener?)
    abstract fun isProvisionalKey(): Boolean
    abstract fun getFriends(listener: ProviderFriendsListener)

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, friendsProviderUserIdList: ArrayList<String>?)
    }

    /** Activity callbacks go to every adapter that getProviderAdapter has handed out. */
    companion object : ProviderActivityForwarder() {
        /**
         * Only GOOGLE maps to an adapter. Every other type returns null before registration, so it
         * is never added to the forwarder. GOOGLE yields the same AuthV4ProviderGoogle object on
         * each call, and the set keeps it once.
         */
        fun getProviderAdapter(type: AuthV4.ProviderType): AuthV4ProviderAdapter? {
            val adapter: AuthV4ProviderAdapter = when (type) {
                AuthV4.ProviderType.GOOGLE -> AuthV4ProviderGoogle
                else -> return null
            }
            adapters.add(adapter)
            return adapter
        }
    }
}
