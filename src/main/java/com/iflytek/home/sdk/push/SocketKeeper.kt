/*
 * Opens an OkHttp WebSocket to a push endpoint for one device and subscription type, passes every
 * socket event on to an optional SocketListener, and keeps the link alive by sending "ping" every
 * 20 seconds. connect builds the URL and stores the socket, and onOpen stores it again and starts
 * the KeepAliveHandler loop, which sends a ping and then schedules the next one. Failure, closing
 * and closed events go through clear. clear drops the socket and stops the pings only when the
 * event comes from the socket still held, so late callbacks from an older socket leave a newer one
 * running. The webSocket field is shared between OkHttp callback threads and the handler's looper.
 */
package com.iflytek.home.sdk.push

import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.Log
import com.iflytek.home.sdk.IFlyHome
import java.lang.ref.SoftReference
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * push 的 ws 连接器与保活器
 * abstract `connect, disconnect` 操作和回调
 */
class SocketKeeper constructor(
    private val client: OkHttpClient,
    val type: String,
    val deviceId: String
) {
    companion object {
        private const val TAG = "SocketKeeper"

        /**
         * type is sent unchanged as the fromType query parameter of the connect URL.
         */
        const val TYPE_SUBSCRIBE_ALIAS = "ALIAS"
        const val TYPE_SUBSCRIBE_ACCOUNT = "ACCOUNT"

        /**
         * Interval between pings: 20 000 ms.
         */
        private val DELAY_KEEP_ALIVE = TimeUnit.SECONDS.toMillis(20)

        /**
         * Used only when the home.host system property is unset.
         */
        private const val URL_WS_PUSH = "wss://api.voicehub.example/web/push"

        /**
         * The only message code the handler acts on; the same code both starts and continues the
         * ping loop.
         */
        private const val CODE_START_KEEP_ALIVE = 0
    }
    /**
     * Set by connect and by onOpen, set to null by clear; sendKeepAlive and disconnect read it.
     */
    var webSocket: WebSocket? = null
    var socketListener: SocketListener? = null

    val handler = KeepAliveHandler(this)

    /**
     * One listener serves every socket this keeper opens, so each terminal callback passes its own
     * socket to clear for the identity check.
     */
    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            log("onOpen($webSocket, $response)")
            // The socket is also stored by connect, so disconnect can cancel it before this
            // point.
            this@SocketKeeper.webSocket = webSocket
            // The first ping goes out as soon as the handler's looper runs the message, and later
            // ones follow every 20 s.
            handler.sendEmptyMessage(CODE_START_KEEP_ALIVE)
            socketListener?.onOpen(this@SocketKeeper, response)
        }

        override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
            super.onFailure(webSocket, throwable, response)
            Log.e(TAG, "WebSocket onFailure")
            Log.e(TAG, throwable.toString())
            log("onFailure($webSocket, $response)", throwable)
            // clear runs before the listener is told, so a socket that the listener opens again
            // from inside onFailure is not nulled by this clear.
            clear(webSocket)
            socketListener?.onFailure(this@SocketKeeper, throwable, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            log("onMessage($webSocket, $text)")
            socketListener?.onMessage(this@SocketKeeper, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            log("onMessage($webSocket, $bytes)")
            socketListener?.onMessage(this@SocketKeeper, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            log("onClosing($webSocket, $code, $reason)")
            clear(webSocket)
            socketListener?.onClosing(this@SocketKeeper, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            log("onClosed($webSocket, $code, $reason)")
            clear(webSocket)
            socketListener?.onClosed(this@SocketKeeper, code, reason)
        }
    }

    /**
     * Every method defaults to a no-op, so a subclass overrides only the events it needs.
     */
    abstract class SocketListener {

        open fun onOpen(keeper: SocketKeeper, response: Response) {}

        open fun onFailure(keeper: SocketKeeper, t: Throwable, response: Response?) {}

        open fun onMessage(keeper: SocketKeeper, text: String) {}

        open fun onMessage(keeper: SocketKeeper, bytes: ByteString) {}

        open fun onClosing(keeper: SocketKeeper, code: Int, reason: String) {}

        open fun onClosed(keeper: SocketKeeper, code: Int, reason: String) {}
    }

    /**
     * 构造 WebSocket 连接的 URL
     */
    private fun buildWsUrl(deviceId: String, fromType: String): String {
        val host = System.getProperty("home.host")?.replaceFirst("http", "ws")
        val url = Uri.parse(if (host != null) "$host/web/push" else URL_WS_PUSH).buildUpon()
            .appendQueryParameter("command", "connect")
            .appendQueryParameter("token", IFlyHome.token)
            .appendQueryParameter("fromType", fromType)
            .appendQueryParameter("deviceId", deviceId)
            .build()
            .toString()
        log("Build url $url")
        return url
    }

    /**
     * 建立 WebSocket 连接
     */
    fun connect() {
        val url = buildWsUrl(deviceId, type)
        val builder = Request.Builder()
        builder.url(url)
        val request = builder.build()
        // Stored at once so that disconnect can cancel before onOpen; any socket still held from
        // earlier is overwritten, not cancelled.
        webSocket = client.newWebSocket(request, listener)
    }

    /**
     * 断开 WebSocket 连接
     */
    fun disconnect() {
        // Does nothing if no socket is held or a callback has already cleared it.
        val socket = webSocket
        if (socket != null) {
            log("$socket disconnect")
            // The field is not nulled here; that happens in clear when a callback for this socket
            // arrives.
            socket.cancel()
        }
    }

    /**
     * 保活消息
     */
    private fun sendKeepAlive() {
        // Copied to a local because OkHttp callback threads may null the field at any time.
        val socket = webSocket
        if (socket != null) {
            log("$socket send ping")
            socket.send("ping")
        } else {
            log("WebSocket is closed.")
        }
    }

    /**
     * 启动保活的 Handler
     */
    class KeepAliveHandler(keeper: SocketKeeper) : Handler() {

        /**
         * The handler holds the keeper only softly; once it is collected, the loop ends, because
         * nothing schedules the next message.
         */
        private val ref = SoftReference(keeper)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                CODE_START_KEEP_ALIVE -> {
                    val keeper = ref.get()
                    if (keeper != null) {
                        keeper.sendKeepAlive()
                        // Removing pending messages first leaves at most one scheduled ping, so a
                        // second start, such as another onOpen, does not double the rate.
                        removeMessages(CODE_START_KEEP_ALIVE)
                        sendEmptyMessageDelayed(CODE_START_KEEP_ALIVE, DELAY_KEEP_ALIVE)
                    }
                }
            }
        }
    }

    /**
     * Compares by reference so that callbacks for a replaced socket do not clear the current one.
     */
    private fun clear(socket: WebSocket) {
        if (webSocket == socket) {
            log("Clearing WebSocket $socket")
            webSocket = null
            // Stops the ping loop; a message that is already being handled still finds webSocket
            // null and sends nothing.
            handler.removeMessages(CODE_START_KEEP_ALIVE)
        } else {
            log("WebSocket had cleared.")
        }
    }

    // 调试日志已关闭
    private fun log(message: String?, throwable: Throwable? = null) {}
}
