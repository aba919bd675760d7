// Stand-in for the WMS server (the real one can't be had here): its collector presence heartbeat endpoint on
// loopback, at a port chosen at start, and the operator's locate, message and clear requests per device.
package wms.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class WmsServer(private val token: String) : AutoCloseable {
    data class Heartbeat(val deviceId: String, val deviceLabel: String, val platform: String)

    private class Request(val locate: Boolean, val message: String?)

    /** The last heartbeat of each device id. */
    val heartbeats = ConcurrentHashMap<String, Heartbeat>()
    private val requests = ConcurrentHashMap<String, Request>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/collector/v1/presence/heartbeat") {
            try {
                if (it.requestMethod != "POST" || it.requestHeaders.getFirst("Authorization") != "Bearer $token") {
                    it.sendResponseHeaders(401, -1)
                    return@createContext
                }
                val body = JSONObject(it.requestBody.readBytes().toString(Charsets.UTF_8))
                val id = body.getString("deviceId")
                heartbeats[id] = Heartbeat(id, body.optString("deviceLabel"), body.optString("platform"))
                val request = requests[id]
                val answer = JSONObject()
                    .put("locateRequested", request?.locate == true)
                    .put("messageRequested", request?.message != null)
                    .put("messageText", request?.message ?: "")
                    .toString().toByteArray(Charsets.UTF_8)
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(200, answer.size.toLong())
                it.responseBody.write(answer)
            } finally {
                it.close()
            }
        }
        server.start()
    }

    /** The operator asks device [deviceId] to sound its locate alert. */
    fun locate(deviceId: String) {
        requests[deviceId] = Request(true, null)
    }

    /** The operator sends [text] to device [deviceId]. */
    fun message(deviceId: String, text: String) {
        requests[deviceId] = Request(false, text)
    }

    /** The operator withdraws any request to device [deviceId]. */
    fun clear(deviceId: String) {
        requests.remove(deviceId)
    }

    override fun close() = server.stop(0)
}
