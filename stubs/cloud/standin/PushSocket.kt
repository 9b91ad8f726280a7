// Part of the cloud stand-in: the SDK's web-socket push (/web/push), which the SDK's SocketKeeper
// opens with ?command=connect&token=...&fromType=ALIAS|ACCOUNT&deviceId=... An ALIAS socket gets the
// media state of the signed-in user's speaker it names, an ACCOUNT socket the device state of the
// user whose user_id it names (CloudServer.changed sends both); "ping" is answered with "pong".
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CopyOnWriteArrayList

class PushSocket(private val cloud: CloudServer) : CloudServer.Area {

    private class Subscription(val type: String, val id: String, val socket: WebSocket)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        if (path != "/web/push") return null
        val url = request.requestUrl!!
        val type = url.queryParameter("fromType") ?: ""
        val id = url.queryParameter("deviceId") ?: ""
        val own = when (type) {
            "ALIAS" -> cloud.speakers[user].orEmpty().any { it.optString("device_id") == id }
            "ACCOUNT" -> cloud.profiles[user]?.optString("user_id") == id
            else -> false
        }
        if (url.queryParameter("command") != "connect" || !own) return cloud.status(403, "not subscribable: $type $id")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                subscriptions.add(Subscription(type, id, webSocket))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "ping") webSocket.send("pong")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                subscriptions.removeAll { it.socket === webSocket }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                subscriptions.removeAll { it.socket === webSocket }
            }
        })
    }

    /** Drops every open socket (the server is stopping). */
    fun close() = subscriptions.forEach { it.socket.close(1001, null) }

    /** Sends the message to every socket subscribed to the type and id; how many took it. */
    fun send(type: String, id: String, message: String): Int =
        subscriptions.filter { it.type == type && it.id == id }.count { it.socket.send(message) }
}
