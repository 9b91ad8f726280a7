// Stand-in for a Wi-Fi speaker being set up, the device that can't be had here. It plays the
// speaker's side of each setup flow on loopback, at the host the setting home.host names, and
// binds itself at the cloud stand-in (AuthCodes.kt):
//   soft-AP     its hotspot's TCP peer (sets ap.host / ap.port): {"timestamp"} -> {"client_id"},
//               the Wi-Fi and auth code -> {"code": 1 | -1 | -2}, then POST /device/auth_bind;
//   smartconfig the neeze datagrams' receiver (sets neeze.host / neeze.port): "wifi:<ssid>" and
//               the password -> POST /device/binding_codes, then {"command":"bind"} (or "verify")
//               by UDP to the address the datagrams carry; "bt:pair" and an address -> pairs;
//   sound wave  hears what the app plays on an AudioTrack, decodes the FSK of the quiet-encoder
//               stand-in, then speaks a binding code (spoken); out of earshot, an A2DP sink on
//               Robolectric's Bluetooth that hears once the app connects to it (startBluetooth);
//   QR code     shows the user_code URL of a binding code (qrText).
package standin

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.IBluetoothA2dp
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.AudioFormat
import android.os.Handler
import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

class NetSpeaker(val clientId: String, wifiPrefix: String? = null, a2dpPrefix: String? = null) : Closeable {

    val deviceId = UUID.randomUUID().toString()
    private val cloudUrl = System.getProperty("home.host")!!
    private val host = InetAddress.getByName(URI(cloudUrl).host).hostAddress

    /** The speaker's hotspot in setup mode, and its Bluetooth address and name. */
    val hotspot = (wifiPrefix ?: "IFLY_") + deviceId.take(4).uppercase()
    val bluetoothAddress = deviceId.filter { it.isLetterOrDigit() }.take(12).uppercase().chunked(2).joinToString(":")
    val bluetoothName = a2dpPrefix?.plus(deviceId.take(4).uppercase()) ?: "Home Speaker"

    /** A speaker that never answers: it takes the connection and says nothing. */
    @Volatile var silent = false

    /** Smartconfig answer: "bind" or "verify". */
    @Volatile var answer = "bind"

    /** The Wi-Fi it was told to join, the Bluetooth address it was told to pair with, what it said. */
    @Volatile var ssid: String? = null
    @Volatile var password: String? = null
    @Volatile var pairedWith: String? = null
    @Volatile var spoken: String? = null

    /** The cloud's answer to its own bind (code), once it tried. */
    @Volatile var bindResult: String? = null

    private val http = OkHttpClient()
    private var server: ServerSocket? = null
    private var udp: DatagramSocket? = null
    private val heard = ByteArrayOutputStream()
    private val microphone = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> hear(data) }

    /** Setup mode with its hotspot up: serves one soft-AP exchange. */
    fun startHotspot(): NetSpeaker {
        val socketServer = ServerSocket(0, 1, InetAddress.getByName(host))
        server = socketServer
        System.setProperty("ap.host", host)
        System.setProperty("ap.port", socketServer.localPort.toString())
        thread(isDaemon = true, name = "NetSpeakerAp") {
            runCatching {
                socketServer.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    val output = socket.getOutputStream()
                    val send = { json: JSONObject -> output.write((json.toString() + "\n").toByteArray()); output.flush() }
                    input.readLine() ?: return@use
                    if (silent) {
                        while (input.readLine() != null) Unit
                        return@use
                    }
                    send(JSONObject().put("client_id", clientId))
                    val config = JSONObject(input.readLine() ?: return@use)
                    val pwd = config.optString("password")
                    when {
                        pwd.isNotEmpty() && pwd.length != 5 && pwd.length < 8 -> send(JSONObject().put("code", -1))
                        config.optString("auth_code").isEmpty() -> send(JSONObject().put("code", -2))
                        else -> {
                            ssid = config.getString("ssid")
                            password = pwd
                            send(JSONObject().put("code", 1))
                            socket.close()
                            // On the home Wi-Fi now: binds itself with the auth code.
                            bindResult = post("/device/auth_bind", JSONObject().put("auth_code", config.getString("auth_code"))
                                .put("device_id", deviceId).put("client_id", clientId)).optString("code")
                        }
                    }
                }
            }
        }
        return this
    }

    /** Setup mode listening for smartconfig datagrams. */
    fun startListening(): NetSpeaker {
        val socket = DatagramSocket(InetSocketAddress(InetAddress.getByName(host), 0))
        udp = socket
        System.setProperty("neeze.host", host)
        System.setProperty("neeze.port", socket.localPort.toString())
        thread(isDaemon = true, name = "NetSpeakerSmartConfig") {
            val buffer = ByteArray(1024)
            runCatching {
                while (!socket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    // [length][ssid][length][password][length][key][flag]
                    val fields = ArrayList<String>()
                    var at = 0
                    repeat(3) {
                        val length = buffer[at].toInt() and 0xff
                        fields.add(String(buffer, at + 1, length, Charsets.UTF_8))
                        at += length + 1
                    }
                    val (first, second, key) = fields
                    when {
                        first == "bt:pair" -> pairedWith = second
                        first.startsWith("wifi:") && ssid == null -> {
                            ssid = first.removePrefix("wifi:")
                            password = second
                            reply(socket, key)
                        }
                    }
                }
            }
        }
        return this
    }

    private fun reply(socket: DatagramSocket, key: String) {
        val code = post("/device/binding_codes", JSONObject().put("device_id", deviceId).put("client_id", clientId)).getString("binding_code")
        val message = if (answer == "verify") {
            JSONObject().put("command", "verify").put("payload", JSONObject().put("uri", "$cloudUrl/h5/bind?user_code=$code"))
        } else {
            JSONObject().put("command", "bind").put("payload", JSONObject().put("device_id", deviceId).put("binding_code", code))
        }
        val bytes = message.toString().toByteArray(Charsets.UTF_8)
        val (replyHost, replyPort) = key.split(":")
        socket.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(replyHost), replyPort.toInt()))
    }

    /** Setup mode listening for the sound wave (what the app's AudioTracks play). */
    fun startHearing(): NetSpeaker {
        ShadowAudioTrack.addAudioDataListener(microphone)
        return this
    }

    /**
     * Out of earshot, in Bluetooth reach: the phone's A2DP profile (Robolectric's adapter hands it
     * to the app) takes the app's connect to its address, reports the link as the system does
     * (connecting, connected), and from then on it hears what the phone plays.
     */
    fun startBluetooth(): NetSpeaker {
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val a2dp = ReflectionHelpers.callConstructor(BluetoothA2dp::class.java,
            ClassParameter.from(Context::class.java, app), ClassParameter.from(BluetoothAdapter::class.java, adapter))
        // The system's A2DP service; connect is the one call the app makes.
        val service = Proxy.newProxyInstance(IBluetoothA2dp::class.java.classLoader, arrayOf(IBluetoothA2dp::class.java)) { _, method, args ->
            val device = args?.firstOrNull() as? BluetoothDevice
            (method.name == "connect" && device?.address == bluetoothAddress).also { accepted ->
                if (accepted) Handler(Looper.getMainLooper()).post {
                    val state = { from: Int, to: Int -> app.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, from)
                        .putExtra(BluetoothProfile.EXTRA_STATE, to)) }
                    state(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING)
                    shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
                    startHearing()
                    state(BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED)
                }
            }
        } as IBluetoothA2dp
        ReflectionHelpers.setField(a2dp, "mService", service)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        return this
    }

    /** The text of the QR code on its screen: the user_code URL of a new binding code. */
    fun qrText(): String {
        val code = post("/device/binding_codes", JSONObject().put("device_id", deviceId).put("client_id", clientId)).getString("binding_code")
        return "$cloudUrl/h5/bind?user_code=$code#$deviceId,$code"
    }

    @Synchronized
    private fun hear(pcm: ByteArray) {
        if (ssid != null) return
        heard.write(pcm)
        val text = decode(heard.toByteArray()) ?: return
        val lines = text.split("\n")
        ssid = lines.getOrNull(1)
        password = lines.getOrNull(2)
        // Joined the Wi-Fi: speaks the binding code the cloud gives it.
        thread(isDaemon = true) {
            spoken = post("/device/binding_codes", JSONObject().put("device_id", deviceId).put("client_id", clientId)).getString("binding_code")
        }
    }

    /** One FSK frame of the quiet-encoder stand-in (16 kHz, 10 ms symbols), or null. */
    private fun decode(bytes: ByteArray): String? {
        val samples = IntArray(bytes.size / 2) { (bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8) }
        val n = 160
        // The preamble's first sample is sin(0) = 0; the next is well above the threshold.
        val start = samples.indexOfFirst { abs(it) > 1000 }.takeIf { it > 0 }?.minus(1) ?: return null
        var at = start + 20 * n
        fun power(from: Int, frequency: Int): Double {
            val k = 2 * cos(2 * PI * frequency / 16000)
            var s1 = 0.0
            var s2 = 0.0
            for (i in from until from + n) {
                val s = samples[i] + k * s1 - s2
                s2 = s1
                s1 = s
            }
            return s1 * s1 + s2 * s2 - k * s1 * s2
        }
        fun byte(): Int? {
            if (at + 8 * n > samples.size) return null
            var value = 0
            repeat(8) {
                value = (value shl 1) or (if (power(at, 2400) > power(at, 1600)) 1 else 0)
                at += n
            }
            return value
        }
        val length = ((byte() ?: return null) shl 8) or (byte() ?: return null)
        val payload = ByteArray(length) { (byte() ?: return null).toByte() }
        val crc = ((byte() ?: return null) shl 8) or (byte() ?: return null)
        var check = 0xFFFF
        for (b in payload) {
            check = check xor ((b.toInt() and 0xff) shl 8)
            repeat(8) { check = (if (check and 0x8000 != 0) (check shl 1) xor 0x1021 else check shl 1) and 0xFFFF }
        }
        return if (check == crc) String(payload, Charsets.UTF_8) else null
    }

    private fun post(path: String, body: JSONObject): JSONObject =
        http.newCall(Request.Builder().url(cloudUrl + path).post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { JSONObject(it.body!!.string()) }

    override fun close() {
        server?.close()
        udp?.close()
        listOf("ap.host", "ap.port", "neeze.host", "neeze.port").forEach { System.clearProperty(it) }
        ShadowAudioTrack.removeAudioDataListener(microphone)
    }
}
