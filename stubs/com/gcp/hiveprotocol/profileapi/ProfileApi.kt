// Stands in for the maker's protocol library, profile family: its requests and responses (see ../Protocol.kt).
package com.gcp.hiveprotocol.profileapi

import com.gcp.hiveprotocol.ARR
import com.gcp.hiveprotocol.OBJ
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.ProtocolResponse
import org.json.JSONObject

object ProfileApi {
    open class ProfileApiResponse : ProtocolResponse()

    class Response<D>(private val read: (JSONObject) -> D?) : ProfileApiResponse() {
        val data: D? get() = read(json)
    }
}

class GetPlayer : ProtocolRequest("getPlayer") { override val response = ProfileApi.Response(ARR) }
class Upload : ProtocolRequest("upload") { override val response = ProfileApi.Response(OBJ) }
class UploadFile : ProtocolRequest("uploadFile") { override val response = ProfileApi.Response(OBJ) }
