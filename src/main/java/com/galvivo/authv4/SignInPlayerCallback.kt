/*
 * Refreshes the linked providers of an already known PlayerInfo from a SignInPlayer response. It
 * then always passes the result, the response and that same PlayerInfo object to the wrapped
 * callback. Only entries whose player_id equals the held player id are kept, so links belonging to
 * other players in the data are ignored.
 */
package com.galvivo.authv4

import com.gcp.hiveprotocol.Protocol
import com.gcp.hiveprotocol.authv4.SignInPlayer
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class SignInPlayerCallback(
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo,
) : (SignInPlayer)->Unit {
    override fun invoke(res: SignInPlayer) {
        var resultApi = with(AuthV4Network) { res.response.toResultAPI() }

        if(res.response.isSuccess) {
            try {
                // Both maps are replaced with empty ones only when data is present; a null data
                // array leaves the existing provider info untouched.
                res.response.data?.let { providers ->
                    playerInfo.providerInfoData = hashMapOf()
                    playerInfo.customProviderInfoData = hashMapOf()
                    (0 until providers.length()).forEach { idx ->
                        try {
                            val providerJson = providers.getJSONObject(idx)
                            val playerId = providerJson.getLong("player_id")
                            val idpId = providerJson.getString("idp_user_id")
                            val idpName = providerJson.getString("idp_id")
                            // For example, an entry with another player's id, a guest or auto
                            // type, or an idp_user_id of "-1" is dropped by the check below.
                            val type = AuthV4.ProviderType.getProviderType(idpName)

                            // "-1" marks an unlinked provider user id
                            if (playerInfo.playerId == playerId && type != AuthV4.ProviderType.GUEST && type != AuthV4.ProviderType.AUTO && !idpId.isBlank() && idpId != "-1") {
                                if (type != null) {
                                    playerInfo.providerInfoData.put(type, AuthV4.ProviderInfo(type, idpId))
                                } else {
                                    if (!idpName.isNullOrBlank()) {
                                        playerInfo.customProviderInfoData.put(idpName, AuthV4.ProviderInfo(idpName, idpId))
                                    }
                                }
                            }
                        }
                        catch(e: Exception) {
                            // A bad entry is logged and skipped, and entries parsed before or
                            // after it stay in the maps.
                            LoggerImpl.w("invaild provider info. : ${providers.toString(4)}")
                        }
                    }
                }
            }
            catch(e: Exception) {
                val msg = "ResponseAuthSignInPlayer Exception: $e\n$signInPlayer"
                LoggerImpl.w(msg)

                // The callback still receives the non-null PlayerInfo, but resultApi now reports
                // invalid response data.
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild player data: $msg")
            }
        }

        callback(resultApi, res, playerInfo)
    }
}
