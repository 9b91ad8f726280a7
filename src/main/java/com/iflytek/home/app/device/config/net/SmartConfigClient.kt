package com.iflytek.home.app.device.config.net

import com.elberen.neeze.Neeze
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException

/**
 * SmartConfig: the Wi-Fi credentials go out through the native Neeze sender while a UDP socket
 * waits for the device's reply (see [Server.OnReceiveListener]).
 *
 * Each send is one Neeze round of [PACKETS_PER_SEND] packets: the ssid and password slots carry
 * the caller's two texts ("wifi:<ssid>" and the password, or "bt:pair" and a Bluetooth address),
 * the key slot carries where the device answers, "<phone ip>:<listen port>", the phone's IPv4
 * address from WifiInfo.getIpAddress (lowest byte first) in dotted form.
 *
 * The device answers with one UDP datagram per message, UTF-8 JSON, to that address. The listen
 * port is the system property smartconfig.port (default [DEFAULT_PORT]). Without a datagram for
 * [RECEIVE_TIMEOUT_MS] the listener gets onTimeout and listening stops.
 */
object SmartConfigClient {
    private const val DEFAULT_PORT = 7682
    private const val PACKETS_PER_SEND = 5
    private const val PACKET_INTERVAL_MS = 10
    private const val RECEIVE_TIMEOUT_MS = 120_000
    private const val MAX_DATAGRAM = 64 * 1024

    @Volatile
    private var socket: DatagramSocket? = null
    private var listenThread: Thread? = null

    private val listenPort: Int
        get() = System.getProperty("smartconfig.port")?.toIntOrNull() ?: DEFAULT_PORT

    /**
     * Opens the reply socket and delivers every datagram to [listener] on a background thread.
     * A listen already running is stopped first.
     */
    @Synchronized
    fun startListen(listener: Server.OnReceiveListener) {
        stopListen()
        val newSocket = try {
            DatagramSocket(null).apply {
                reuseAddress = true
                soTimeout = RECEIVE_TIMEOUT_MS
                bind(InetSocketAddress(listenPort))
            }
        } catch (e: IOException) {
            listener.onError(e)
            return
        }
        socket = newSocket
        listenThread = Thread({
            val buffer = ByteArray(MAX_DATAGRAM)
            try {
                while (!newSocket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    newSocket.receive(packet)
                    listener.onReceive(packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
                }
            } catch (e: SocketTimeoutException) {
                newSocket.close()
                listener.onTimeout()
            } catch (e: SocketException) {
                // Closed by stopListen: not an error
                if (socket === newSocket) {
                    listener.onError(e)
                }
            } catch (e: Exception) {
                listener.onError(e)
            } finally {
                newSocket.close()
            }
        }, "SmartConfigListen")
        listenThread?.start()
    }

    @Synchronized
    fun stopListen() {
        val current = socket
        socket = null
        current?.close()
        listenThread = null
    }

    /**
     * Sends one round of packets; blocks while they go out. Throws IOException when the native
     * sender fails.
     */
    fun send(ssid: String, password: String, ip: Int) {
        Neeze.setPacketInterval(PACKET_INTERVAL_MS)
        val result = Neeze.send(ssid, password, PACKETS_PER_SEND, "${ipToString(ip)}:$listenPort")
        if (result < 0) {
            throw IOException("Neeze send failed: $result")
        }
    }

    private fun ipToString(ip: Int): String =
        "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
}
