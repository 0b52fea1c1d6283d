/*
 * Maps each idp interface name to an implementation class name, creates that class by reflection
 * on first request and caches the result per name. Synchronized, so concurrent first requests
 * build one instance.
 */
package com.galvivo.idp

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.idp.interfaces.GoogleBase
import com.galvivo.idp.interfaces.GooglePlayGames
import com.galvivo.idp.interfaces.GoogleSignIn

/**
 * Gives the installed implementation of an idp interface, made once by its class name.
 */
object IdpManager {
    private val installed = mapOf(
        GoogleSignIn::class.java.name to "com.galvivo.idp.google.GoogleSignInStandIn",
        GooglePlayGames::class.java.name to "com.galvivo.idp.google.GooglePlayGamesStandIn",
        GoogleBase::class.java.name to "com.galvivo.idp.google.GoogleBaseStandIn"
    )
    private val idps = HashMap<String, Any?>()

    @Synchronized
    fun getIdp(interfaceName: String): Any? {
        // Uses containsKey rather than a null check, so a failed or unknown name caches null and
        // is never retried or logged twice.
        if (!idps.containsKey(interfaceName)) {
            idps[interfaceName] = installed[interfaceName]?.let { className ->
                try {
                    Class.forName(className).getDeclaredConstructor().newInstance()
                } catch (e: Exception) {
                    LoggerImpl.w("[IdpManager] $interfaceName is not installed: $e")
                    null
                }
            }
        }
        return idps[interfaceName]
    }
}
