// Stands in for the maker's protocol library, auth family: its requests and responses (see ../Protocol.kt).
package com.gcp.hiveprotocol.authv4

import com.gcp.hiveprotocol.ARR
import com.gcp.hiveprotocol.OBJ
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.ProtocolResponse
import org.json.JSONObject

object AuthV4 {
    open class AuthV4Response : ProtocolResponse() {
        val blockTitle: String get() = json.optString("block_title")
        val blockMsg: String get() = json.optString("block_msg")
        val blockHtmlMsg: String get() = json.optString("block_html_msg")
        val blockButton: String get() = json.optString("block_button")
        val blockAction: Int get() = json.optInt("block_action", -1)
        val blockUrl: String get() = json.optString("block_url")
        val remainingTime: Int get() = json.optInt("remaining_time")
        val blockCustomerButton: String get() = json.optString("block_customer_button")
        val blockCustomerLink: String get() = json.optString("block_customer_link")

        /** True when the answer carries block data. */
        fun setBlacklistData(): Boolean = json.has("block_title")
    }

    class Response<D>(private val read: (JSONObject) -> D?) : AuthV4Response() {
        val data: D? get() = read(json)
    }
}

class Blacklist : ProtocolRequest("blacklist") { override val response = AuthV4.Response(OBJ) }
class Connect : ProtocolRequest("connect") { override val response = AuthV4.Response(OBJ) }
class CustomAuthConnect : ProtocolRequest("customAuthConnect") { override val response = AuthV4.Response(OBJ) }
class CustomAuthSignInIdp : ProtocolRequest("customAuthSignInIdp") { override val response = AuthV4.Response(OBJ) }
class Disconnect : ProtocolRequest("disconnect") { override val response = AuthV4.Response(OBJ) }
class GetAuthIdp : ProtocolRequest("getAuthIdp") { override val response = AuthV4.Response(OBJ) }
class GetAuthIdpToken : ProtocolRequest("getAuthIdpToken") { override val response = AuthV4.Response(OBJ) }
class GetHiveTalkPlusLoginToken : ProtocolRequest("getHiveTalkPlusLoginToken") { override val response = AuthV4.Response(OBJ) }
class GetIdpUid : ProtocolRequest("getIdpUid") { override val response = AuthV4.Response(OBJ) }
class GetPolicy : ProtocolRequest("getPolicy") { override val response = AuthV4.Response(OBJ) }
class Idp : ProtocolRequest("idp") { override val response = AuthV4.Response(ARR) }
class IsGamerId : ProtocolRequest("isGamerId") { override val response = AuthV4.Response(OBJ) }
class PlayerDelete : ProtocolRequest("playerDelete") { override val response = AuthV4.Response(OBJ) }
class SelectIdp : ProtocolRequest("selectIdp") { override val response = AuthV4.Response(OBJ) }
class SignIn : ProtocolRequest("signIn") { override val response = AuthV4.Response(OBJ) }
class SignInIdp : ProtocolRequest("signInIdp") { override val response = AuthV4.Response(OBJ) }
class SignInPlayer : ProtocolRequest("signInPlayer") { override val response = AuthV4.Response(ARR) }
