// Stands in for the maker's protocol library (com.gcp.hiveprotocol), written from its callers: a Protocol
// hands its params and headers, as JSON, to the stand-in game server (com.gcp.hiveserver.StandInServer)
// and fills its request's response from the JSON answer.
package com.gcp.hiveprotocol

import android.os.Handler
import android.os.Looper
import com.galvivo.authv4.SignInIdpRequestFactory
import com.galvivo.authv4.SignInPlayerRequestFactory
import com.gcp.hivecore.NetworkObserver
import com.gcp.hivecore.Result
import com.gcp.hiveprotocol.authv4.SignInIdp
import com.gcp.hiveprotocol.authv4.SignInPlayer
import com.gcp.hiveserver.StandInServer
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** `Protocol<Connect>()`: a protocol for one request of that type. */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> = Protocol(T::class.java)

open class Protocol<T : ProtocolRequest> @PublishedApi internal constructor(private val type: Class<T>) {
    private val params = JSONObject()
    private val headers = JSONObject()

    /** A null value leaves the key out. */
    fun setParam(key: String, value: Any?) { params.put(key, value) }

    fun setHeader(key: String, value: Any?) { headers.put(key, value) }

    /** Sends in the background, then calls back once on the main thread. */
    fun request(callback: (T) -> Unit) {
        thread { val done = send(); Handler(Looper.getMainLooper()).post { callback(done) } }
    }

    suspend fun request(): ProtocolRequest = withContext(Dispatchers.IO) { send() }

    @Suppress("UNCHECKED_CAST")
    private fun send(): T {
        val req = when (type) {
            SignInIdp::class.java -> SignInIdpRequestFactory()
            SignInPlayer::class.java -> SignInPlayerRequestFactory()
            else -> type.getDeclaredConstructor().newInstance()
        } as T
        val result = try {
            req.response.fill(StandInServer.handle(req.name, JSONObject(params.toString()), JSONObject(headers.toString())))
            Result.success()
        } catch (e: Exception) {
            Result.failure("${req.name}: $e")
        }
        req.response.result = result
        NetworkObserver.notify(req.name, result, req.response.json.toString())
        return req
    }

    override fun toString() = "Protocol(${type.simpleName}, params=$params)"
}

abstract class ProtocolRequest(val name: String) {
    abstract val response: ProtocolResponse

    override fun toString() = "$name: $response"
}

/** What every response family has; `json` is the server's whole answer. */
open class ProtocolResponse {
    var result: Result = Result.failure("not sent")
    var resultCode = -1
    var resultMsg = ""
    val isSuccess: Boolean get() = result.isSuccess && resultCode == 0
    var header: Map<String, Any?> = emptyMap()
    var list: JSONArray? = null
    var maintenanceInfoJSONArray: JSONArray? = null
    var json = JSONObject()
        private set

    internal fun fill(answer: JSONObject) {
        json = answer
        resultCode = answer.optInt("result_code", -1)
        resultMsg = answer.optString("result_msg")
        header = answer.optJSONObject("header")?.let { h -> h.keys().asSequence().associateWith { h.opt(it) } } ?: emptyMap()
        list = answer.optJSONArray("list")
        maintenanceInfoJSONArray = answer.optJSONArray("maintenance")
    }

    override fun toString() = "result=$result, json=$json"
}

internal val OBJ: (JSONObject) -> JSONObject? = { it.optJSONObject("data") }
internal val ARR: (JSONObject) -> JSONArray? = { it.optJSONArray("data") }
