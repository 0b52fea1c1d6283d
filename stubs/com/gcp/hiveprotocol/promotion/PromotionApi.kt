// Stands in for the maker's protocol library, promotion family: the news menu request and its response
// (see ../Protocol.kt), and the news menus the stand-in game server (com.gcp.hiveserver.StandInServer)
// answers it with.
package com.gcp.hiveprotocol.promotion

import com.gcp.hiveprotocol.ARR
import com.gcp.hiveprotocol.ProtocolRequest
import com.gcp.hiveprotocol.ProtocolResponse
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object PromotionApi {
    open class PromotionApiResponse : ProtocolResponse()

    class Response<D>(private val read: (JSONObject) -> D?) : PromotionApiResponse() {
        val data: D? get() = read(json)
    }
}

/** Params player_id, header Authorization; answer data [ {id, promotion_type} ]. */
class NewsMenu : ProtocolRequest("newsMenu") { override val response = PromotionApi.Response(ARR) }

/** The game's news menus on the stand-in server, the same for every signed-in player; a test or run sets them. */
object NewsMenuStandIn {
    val menus = CopyOnWriteArrayList<Pair<Int, String>>()

    fun answer(): JSONArray = JSONArray(menus.map { (id, type) -> JSONObject().put("id", id).put("promotion_type", type) })
}
