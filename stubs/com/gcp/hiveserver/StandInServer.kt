// Stands in for the game's server that the protocol library (com.gcp.hiveprotocol) talks to: in memory,
// it keeps players, their linked providers, the devices' dids and the maintenance, blacklist and agreement
// entries that a test or a run sets through the calls below. Every answer derives from the request and
// this state.
package com.gcp.hiveserver

import com.gcp.hiveprotocol.promotion.NewsMenuStandIn
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    class Player(val id: Long, val token: String, var name: String, var image: String, val guestDid: String?) {
        /** Provider name (idp_id) to provider user id. */
        val links = LinkedHashMap<String, String>()
    }

    private class Refused(val code: Int, msg: String) : Exception(msg)
    private class Conflict(val playerId: Long, val idp: String, val uid: String, val otherId: Long)

    val players = LinkedHashMap<Long, Player>()
    private val dids = HashSet<String>()
    private val conflicts = HashMap<Long, Conflict>()
    private val idpTokens = HashMap<String, Pair<String, String>>()
    private val blacklist = HashMap<String, JSONObject>()
    private val entries = HashMap<String, List<JSONObject>>()
    private var seq = 0L

    /** What addSetInfo, addDownload and getWhitelistDomain were sent, in order: (request name, params). */
    val received = ArrayList<Pair<String, JSONObject>>()

    /** The providers the app offers (idp answers them). */
    @Volatile var providers = listOf("GUEST", "GOOGLE")

    /** False: every request fails as unreachable. */
    @Volatile var reachable = true

    @Synchronized fun reset() {
        players.clear(); dids.clear(); conflicts.clear(); idpTokens.clear(); blacklist.clear(); entries.clear(); received.clear(); NewsMenuStandIn.menus.clear()
        providers = listOf("GUEST", "GOOGLE"); reachable = true; seq = 0
    }

    /**
     * A maintenance, agreement or block entry; with [seconds] > 0 it ends that many seconds from now and
     * each answer counts its remaining_time down. Extra keys (html_message, customer_button,
     * customer_link, button_list) may be put on it.
     */
    fun entry(title: String, message: String, action: Int = 2, seconds: Int = 0, url: String = "", button: String = "OK"): JSONObject {
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return JSONObject().put("title", title).put("message", message).put("action", action).put("url", url)
            .put("button", button).put("start_date", fmt.format(Date(now))).put("end_date", fmt.format(Date(now + seconds * 1000L)))
            .put("end_at", if (seconds > 0) now + seconds * 1000L else 0L)
    }

    /** Answered by integration and getMaintenance. */
    @Synchronized fun setMaintenance(vararg e: JSONObject) { entries["maintenance"] = e.toList() }
    @Synchronized fun setAgreement(vararg e: JSONObject) { entries["getAgreement"] = e.toList() }
    @Synchronized fun setBlockedCountry(vararg e: JSONObject) { entries["getBlockedCountry"] = e.toList() }
    @Synchronized fun setMetadata(vararg e: JSONObject) { entries["metadataInitInteraction"] = e.toList() }
    @Synchronized fun blacklistDid(did: String, entry: JSONObject) { blacklist["did:$did"] = entry }
    @Synchronized fun blacklistPlayer(playerId: Long, entry: JSONObject) { blacklist["player:$playerId"] = entry }

    /** One request: its params and headers in, the answer {result_code, result_msg, data, list, header, ...} out. */
    @Synchronized fun handle(name: String, p: JSONObject, h: JSONObject): JSONObject {
        if (!reachable) throw IOException("stand-in server unreachable")
        val a = JSONObject().put("result_code", 0).put("result_msg", "success")
        try {
            when (name) {
                "integration" -> {
                    val did = p.str("did").ifBlank { (++seq + 10000).toString() }
                    dids += did
                    a.put("data", JSONObject().put("did", did)).put("maintenance", entries("maintenance"))
                }
                "getMaintenance" -> a.put("maintenance", entries("maintenance"))
                "getAgreement", "getBlockedCountry", "metadataInitInteraction" -> a.put("maintenance", entries(name))
                "addSetInfo", "addDownload", "getWhitelistDomain" -> received += name to p
                "idp" -> a.put("data", JSONArray(providers.map { JSONObject().put("idp_id", it) }))
                "signIn" -> {
                    val did = p.need("did")
                    signedIn(a, players.values.find { it.guestDid == did } ?: newPlayer(did), JSONObject())
                }
                "signInIdp" -> signInIdp(a, p.need("idp_id"), p.need("idp_user_id"))
                "customAuthSignInIdp" -> signInIdp(a, "CUSTOM", p.need("custom_auth_key"))
                "getAuthIdpToken" -> {
                    val token = UUID.randomUUID().toString()
                    idpTokens[token] = p.need("idp_id") to p.need("idp_code")
                    a.put("data", JSONObject().put("idp_token", token).put("idp_user_id", p.need("idp_code")))
                }
                "getAuthIdp" -> {
                    val idp = p.need("idp_id"); val uid = p.need("idp_user_id"); val token = p.need("idp_token")
                    if (idpTokens[token] != idp to uid) throw Refused(4003, "idp token not issued for $idp $uid")
                    signInIdp(a, idp, uid).getJSONObject("data").put("idp_token", token)
                }
                "isGamerId" -> {
                    val idp = if (p.has("custom_auth_key")) "CUSTOM" else p.need("idp_id")
                    val uid = if (p.has("custom_auth_key")) p.need("custom_auth_key") else p.need("idp_user_id")
                    a.put("data", JSONObject().put("is_gamer_id", linked(idp, uid) != null).put("idp_id", idp).put("idp_user_id", uid))
                }
                "connect" -> connect(a, auth(p, h), p.need("idp_id"), p.need("idp_user_id"))
                "customAuthConnect" -> connect(a, auth(p, h), "CUSTOM", p.need("custom_auth_key"))
                "selectIdp" -> {
                    val player = auth(p, h)
                    val chosen = p.optJSONObject("player")?.optLong("player_id") ?: throw Refused(4000, "missing player")
                    val c = conflicts[player.id]?.takeIf { it.idp == p.str("idp_id") && it.uid == p.str("idp_user_id") }
                        ?: throw Refused(4005, "no conflict to select")
                    if (chosen != player.id && chosen != c.otherId) throw Refused(4005, "player $chosen is not in the conflict")
                    conflicts.remove(player.id)
                    if (chosen == player.id) { players[c.otherId]?.links?.remove(c.idp); player.links[c.idp] = c.uid }
                    signedIn(a, players[chosen] ?: throw Refused(7002, "no player $chosen"), JSONObject())
                }
                "disconnect" -> {
                    val player = auth(p, h)
                    val idp = p.need("idp_id")
                    if (player.links[idp] != p.need("idp_user_id")) throw Refused(4004, "$idp ${p.str("idp_user_id")} is not linked")
                    player.links.remove(idp)
                    a.put("list", links(player))
                }
                "signInPlayer" -> {
                    val player = auth(p, h)
                    a.put("data", JSONArray(player.links.map { (idp, uid) -> JSONObject().put("player_id", player.id).put("idp_id", idp).put("idp_user_id", uid) }))
                }
                "playerDelete" -> players.remove(auth(p, h).id)
                "getIdpUid" -> {
                    auth(p, h)
                    val idp = p.need("idp_id"); val ids = p.need("idp_user_id")
                    val uids = if (ids.startsWith("[")) JSONArray(ids).let { arr -> List(arr.length()) { arr.getString(it) } } else ids.split(",").map { it.trim() }
                    a.put("data", JSONObject().apply { uids.forEach { uid -> linked(idp, uid)?.let { put(uid, it.id) } } })
                }
                "getPolicy" -> a.put("data", JSONObject().put("player_id", auth(p, h).id).put("policy_type", p.need("policy_type")))
                "getPlayer" -> {
                    val ids = p.optJSONArray("player_id") ?: throw Refused(4000, "missing player_id")
                    a.put("data", JSONArray((0 until ids.length()).mapNotNull { players[ids.optLong(it)]?.let(::profile) }))
                }
                "upload", "uploadFile" -> {
                    val player = auth(p, h)
                    player.name = p.need("profile_name")
                    player.image = if (name == "upload") p.str("profile_img") else "data:image;base64," + p.need("image_data").replace("\r\n", "")
                    a.put("data", profile(player))
                }
                "getSession" -> {
                    val player = auth(p, h)
                    if (p.str("player_token") != player.token) throw Refused(7001, "player token does not match")
                    a.put("data", JSONObject().put("session_key", "${player.id}:${UUID.randomUUID()}").put("player_token", player.token))
                }
                "getHiveTalkPlusLoginToken" -> a.put("data", JSONObject().put("login_token", "talk:${auth(p, h).id}:${UUID.randomUUID()}"))
                "blacklist" -> {
                    val block = (if (p.has("player_id")) blacklist["player:${p.optLong("player_id")}"] else null) ?: blacklist["did:${p.str("did")}"]
                    block?.let { e ->
                        a.put("result_code", 2001).put("result_msg", "blacklisted")
                        listOf("title" to "block_title", "message" to "block_msg", "html_message" to "block_html_msg", "button" to "block_button",
                            "action" to "block_action", "url" to "block_url", "customer_button" to "block_customer_button",
                            "customer_link" to "block_customer_link").forEach { (from, to) -> a.put(to, e.opt(from) ?: "") }
                        a.put("remaining_time", remaining(e))
                    }
                }
                "newsMenu" -> { auth(p, h); a.put("data", NewsMenuStandIn.answer()) }
                else -> throw Refused(4404, "unknown request $name")
            }
        } catch (e: Refused) {
            return JSONObject().put("result_code", e.code).put("result_msg", e.message)
        }
        return a
    }

    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

    private fun JSONObject.need(key: String): String = str(key).ifBlank { throw Refused(4000, "missing $key") }

    private fun auth(p: JSONObject, h: JSONObject): Player {
        val player = players[p.optLong("player_id", -1)] ?: throw Refused(7002, "no player ${p.str("player_id")}")
        if (h.str("Authorization") != player.token) throw Refused(7001, "invalid player token")
        return player
    }

    private fun newPlayer(did: String?): Player =
        (++seq + 1000).let { id -> Player(id, UUID.randomUUID().toString(), "player$id", "", did).also { players[id] = it } }

    private fun linked(idp: String, uid: String) = players.values.find { it.links[idp] == uid }

    private fun links(player: Player) = JSONArray(player.links.map { (idp, uid) -> JSONObject().put("idp_id", idp).put("idp_user_id", uid) })

    private fun profile(player: Player) =
        JSONObject().put("player_id", player.id).put("player_name", player.name).put("player_img_url", player.image)

    private fun signedIn(a: JSONObject, player: Player, data: JSONObject): JSONObject {
        profile(player).let { pr -> pr.keys().forEach { data.put(it, pr.get(it)) } }
        return a.put("data", data).put("header", JSONObject().put("Authorization", player.token)).put("list", links(player))
    }

    private fun signInIdp(a: JSONObject, idp: String, uid: String): JSONObject {
        val player = linked(idp, uid) ?: newPlayer(null).also { it.links[idp] = uid }
        return signedIn(a, player, JSONObject().put("idp_id", idp).put("idp_user_id", uid))
    }

    private fun connect(a: JSONObject, player: Player, idp: String, uid: String) {
        val other = linked(idp, uid)
        if (other != null && other !== player) {
            conflicts[player.id] = Conflict(player.id, idp, uid, other.id)
            a.put("result_code", 1002).put("result_msg", "$idp $uid belongs to player ${other.id}").put("data", profile(other)).put("list", links(other))
        } else {
            player.links[idp] = uid
            a.put("data", profile(player).put("idp_id", idp).put("idp_user_id", uid)).put("list", links(player))
        }
    }

    private fun remaining(e: JSONObject): Int =
        e.optLong("end_at").let { if (it > 0) ((it - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0).toInt() else e.optInt("remaining_time") }

    private fun entries(kind: String) = JSONArray(entries[kind].orEmpty().map { e ->
        JSONObject(e.toString()).apply { remove("end_at"); put("remaining_time", remaining(e)) }
    })
}
