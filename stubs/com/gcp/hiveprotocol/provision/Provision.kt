// Stands in for the maker's protocol library, provision family: its requests and responses (see ../Protocol.kt).
package com.gcp.hiveprotocol.provision

import com.gcp.hiveprotocol.OBJ
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.ProtocolResponse
import org.json.JSONObject

object Provision {
    open class ProvisionResponse : ProtocolResponse()

    class Response<D>(private val read: (JSONObject) -> D?) : ProvisionResponse() {
        val data: D? get() = read(json)
    }
}

class AddDownload : ProtocolRequest("addDownload") { override val response = Provision.Response(OBJ) }
class AddSetInfo : ProtocolRequest("addSetInfo") { override val response = Provision.Response(OBJ) }
class GetAgreement : ProtocolRequest("getAgreement") { override val response = Provision.Response(OBJ) }
class GetBlockedCountry : ProtocolRequest("getBlockedCountry") { override val response = Provision.Response(OBJ) }
class GetMaintenance : ProtocolRequest("getMaintenance") { override val response = Provision.Response(OBJ) }
class GetWhitelistDomain : ProtocolRequest("getWhitelistDomain") { override val response = Provision.Response(OBJ) }
class Integration : ProtocolRequest("integration") { override val response = Provision.Response(OBJ) }
class MetadataInitInteraction : ProtocolRequest("metadataInitInteraction") { override val response = Provision.Response(OBJ) }
