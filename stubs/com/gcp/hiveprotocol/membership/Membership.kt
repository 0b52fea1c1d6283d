// Stands in for the maker's protocol library, membership family: its request and response (see ../Protocol.kt).
package com.gcp.hiveprotocol.membership

import com.gcp.hiveprotocol.OBJ
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.ProtocolResponse
import org.json.JSONObject

object Membership {
    open class MembershipResponse : ProtocolResponse()

    class Response<D>(private val read: (JSONObject) -> D?) : MembershipResponse() {
        val data: D? get() = read(json)
    }
}

class GetSession : ProtocolRequest("getSession") { override val response = Membership.Response(OBJ) }
