/*
 * Turns a SignInIdp response into a ResultAPI and, on success, a PlayerInfo, then passes both with
 * the raw response to the wrapped callback exactly once. The player id, the Authorization header
 * token and the sign-in provider fields are required. If any of them is missing, the result
 * becomes an invalid-response failure and the player info stays null. Entries in the response list
 * add further linked providers, and a malformed entry is only logged.
 */
package com.galvivo.authv4

import com.gcp.hiveprotocol.authv4.SignInIdp
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class SignInIdpCallback(val callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit) : (SignInIdp)->Unit {
    override fun invoke(res: SignInIdp) {
        // Starts from the network status and is replaced below only when a successful response
        // carries unusable player data.
        var resultApi = with(AuthV4Network) { res.response.toResultAPI() }

        // Stays null unless every required field parses, because it is assigned only as the last
        // step of the try block.
        var playerInfo: AuthV4.PlayerInfo? = null
        if(res.response.isSuccess) {
            AuthV4.PlayerInfo().apply {
                try {
                    playerId =  res.response.data?.getLong("player_id") ?: throw Exception("player id is empty")
                    playerToken = res.response.header["Authorization"] as String? ?: throw Exception("player token is empty")
                    // The device id comes from stored properties rather than the response, and
                    // falls back to an empty string.
                    did = Property.INSTANCE.getValue(AuthV4Keys.DID)?:""

                    val providerIdpId = res.response.data?.getString("idp_user_id") ?: throw Exception("invaild provider user id.")
                    val providerTypeString = res.response.data?.getString("idp_id") ?: throw Exception("invaild provider type.")
                    val providerType = AuthV4.ProviderType.getProviderType(providerTypeString)
                    // The email is optional, so a missing key yields an empty string instead of
                    // failing the sign-in.
                    val providerEmail = res.response.data?.optString("idp_email") ?: ""

                    // A null type means the id is not a built-in provider, so it is stored under
                    // its raw string in the custom map.
                    if(providerType != null) {
                        providerInfoData.put(providerType, AuthV4.ProviderInfo(providerType, providerIdpId).apply {
                            this.providerEmail = providerEmail
                        })
                    }
                    else {
                        customProviderInfoData.put(providerTypeString, AuthV4.ProviderInfo(providerTypeString, providerIdpId))
                    }

                    // List entries are merged after the primary provider, so an entry of the same
                    // built-in type replaces it, and the email is copied back on for that type.
                    // Guest, auto, blank and "-1" ids are skipped.
                    res.response.list?.let { providers ->
                        (0 until providers.length()).forEach { idx ->
                            try {
                                val providerJson = providers.getJSONObject(idx)
                                val idpId = providerJson.getString("idp_user_id")
                                val idpName = providerJson.getString("idp_id")
                                val type = AuthV4.ProviderType.getProviderType(idpName)

                                // "-1" marks an unlinked provider user id
                                if (type != AuthV4.ProviderType.GUEST && type != AuthV4.ProviderType.AUTO && !idpId.isBlank() && idpId != "-1") {
                                    if (type != null) {
                                        AuthV4.ProviderInfo(type, idpId).let {
                                            if (type == providerType) {
                                                it.providerEmail = providerEmail
                                            }
                                            providerInfoData.put(type, it)
                                        }
                                    } else {
                                        if (!idpName.isNullOrBlank()) {
                                            customProviderInfoData.put(idpName, AuthV4.ProviderInfo(idpName, idpId))
                                        }
                                    }
                                }
                            }
                            catch(e: Exception) {
                                // A malformed entry only logs the whole list and moves on; it does
                                // not fail the sign-in.
                                LoggerImpl.w("invaild provider info. : ${providers.toString(4)}")
                            }

                        }
                    }
                    playerInfo = this
                }
                catch(e: Exception) {

                    val msg = "ResponseAuthSignInIdp Exception: $e\n$res"
                    LoggerImpl.w(msg)
                    // A missing required field turns a successful network result into a failure
                    // with AuthV4InvalidResponseData.
                    resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data. $msg")
                }
            }
        }

        callback(resultApi, res, playerInfo)
    }
}
