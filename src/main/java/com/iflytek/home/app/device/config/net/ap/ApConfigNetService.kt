/*
 * Tracks one current TCP socket to the device, which is read on its own thread and written through
 * a single-thread executor. connect() sets the socket under the lock and starts a reader that
 * connects, splits the stream at newlines and posts open, message and close events to every
 * listener. disconnect() clears the shared field before closing, which lets the reader tell a
 * requested close from a failure. The reader's finally block posts onClosed in every case.
 */
package com.iflytek.home.app.device.config.net.ap

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The TCP link to a device in soft-AP mode, while the phone is on the device's own Wi-Fi.
 *
 * Address: the system properties ap.host and ap.port when set; otherwise the gateway of the
 * current Wi-Fi (the device is the access point) and port [DEFAULT_PORT].
 *
 * Framing: every message is one UTF-8 JSON object followed by a newline ('\n'), both ways.
 *
 * Start actions: [ACTION_CONNECT] opens the socket (if not open), [ACTION_DISCONNECT] closes it,
 * [ACTION_SEND_MESSAGE] sends the extra [EXTRA_MESSAGE]. Bound clients use [ApServiceBinder].
 * Listeners are called on the main thread.
 */
class ApConfigNetService : Service() {

    companion object {
        private const val TAG = "ApConfigNetService"

        const val ACTION_CONNECT = "com.iflytek.home.app.action.ap.CONNECT"
        const val ACTION_DISCONNECT = "com.iflytek.home.app.action.ap.DISCONNECT"
        const val ACTION_SEND_MESSAGE = "com.iflytek.home.app.action.ap.SEND_MESSAGE"
        const val EXTRA_MESSAGE = "message"

        const val DEFAULT_PORT = 8266
        private const val CONNECT_TIMEOUT_MS = 10_000
    }

    /**
     * Empty defaults let a listener override only the events it needs.
     */
    abstract class SocketListener {
        open fun onOpen(socket: Socket) {}

        open fun onMessage(socket: Socket, bytes: ByteArray) {}

        open fun onClosed(socket: Socket, error: Throwable?) {}
    }

    inner class ApServiceBinder : Binder() {
        val service: ApConfigNetService
            get() = this@ApConfigNetService
    }

    private val binder = ApServiceBinder()
    private val listeners = CopyOnWriteArrayList<SocketListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One writer thread keeps messages in send order and off the caller's thread.
     */
    private val writer = Executors.newSingleThreadExecutor()

    @Volatile
    private var socket: Socket? = null

    /** Null before the first connect. */
    var isConnected: Boolean? = null
        private set

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
            ACTION_SEND_MESSAGE -> intent.getStringExtra(EXTRA_MESSAGE)?.let { send(it) }
        }
        // The service is not restarted after its process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        disconnect()
        writer.shutdown()
    }

    fun addListener(listener: SocketListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: SocketListener) {
        listeners.remove(listener)
    }

    @Synchronized
    private fun connect() {
        // A connect while a socket is pending or open does nothing.
        if (socket != null) return
        val newSocket = Socket()
        socket = newSocket
        Thread({ run(newSocket) }, "ApConfigNetSocket").start()
    }

    private fun run(socket: Socket) {
        var error: Throwable? = null
        try {
            socket.connect(InetSocketAddress(deviceHost(), devicePort()), CONNECT_TIMEOUT_MS)
            isConnected = true
            mainHandler.post { listeners.forEach { it.onOpen(socket) } }
            val input = socket.getInputStream()
            val line = ByteArrayOutputStream()
            while (true) {
                // Reads one byte at a time; -1 means the device closed its side, which ends the
                // loop without an error.
                val b = input.read()
                if (b < 0) break
                if (b == '\n'.code) {
                    val bytes = line.toByteArray()
                    line.reset()
                    // Consecutive newlines produce no message; bytes after the last newline are
                    // dropped when the stream ends.
                    if (bytes.isNotEmpty()) {
                        mainHandler.post { listeners.forEach { it.onMessage(socket, bytes) } }
                    }
                } else {
                    line.write(b)
                }
            }
        } catch (e: IOException) {
            // A close from disconnect() ends the read with an exception: not an error
            if (this.socket === socket) {
                error = e
            }
        } finally {
            isConnected = false
            try {
                socket.close()
            } catch (e: IOException) {
            }
            // Clears the field only if it still holds this socket, so a socket made by a later
            // connect is kept.
            synchronized(this) {
                if (this.socket === socket) {
                    this.socket = null
                }
            }
            Log.d(TAG, "socket closed: $error")
            val closeError = error
            mainHandler.post { listeners.forEach { it.onClosed(socket, closeError) } }
        }
    }

    fun send(message: String) {
        // With no socket, the message is dropped silently. The socket captured here is used even
        // if a disconnect comes before the write runs; that write's failure is only logged.
        val current = socket ?: return
        writer.execute {
            try {
                val out = current.getOutputStream()
                // The newline marks the end of the message for the device.
                out.write((message + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
            } catch (e: IOException) {
                Log.w(TAG, "send failed", e)
            }
        }
    }

    @Synchronized
    fun disconnect() {
        val current = socket ?: return
        // Nulling the field before close makes the reader treat its exception as requested, so
        // onClosed gets a null error.
        socket = null
        isConnected = false
        try {
            current.close()
        } catch (e: IOException) {
        }
    }

    private fun deviceHost(): String {
        System.getProperty("ap.host")?.takeIf { it.isNotEmpty() }?.let { return it }
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val gateway = wifiManager.dhcpInfo?.gateway ?: 0
        return "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
    }

    /**
     * A missing or non-numeric ap.port property falls back to 8266.
     */
    private fun devicePort(): Int = System.getProperty("ap.port")?.toIntOrNull() ?: DEFAULT_PORT
}
