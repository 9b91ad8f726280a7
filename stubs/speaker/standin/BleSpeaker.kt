// Stand-in for a speaker in Wi-Fi setup mode over Bluetooth LE, for both setup protocols the app
// speaks (notes/device-flows.txt): it advertises on Robolectric's Bluetooth, serves its setup
// characteristic to the app's GATT client (the reads it answers from its own state, the writes it
// takes), joins the Wi-Fi it is given when that network is in its reach with that password, and
// binds itself at the cloud stand-in with a device code.
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BleSpeaker(
    private val cloud: CloudServer,
    /** The product it is, by catalogue client id. */
    val clientId: String,
    val protocol: Protocol,
    /** The Wi-Fi networks in its reach: name to password. */
    private val networks: Map<String, String>,
) {
    /**
     * The setup protocols: BLE2 with the whole payload in one write (type 0) or in pieces
     * (type 1, "ver 2" ... "end"), and the older JSON protocol with a read reply.
     */
    enum class Protocol(val company: Int?) { WHOLE(0xAAAA), PIECES(0xABAA), JSON(null) }

    val deviceId = "speaker-" + UUID.randomUUID().toString().take(8)
    val address = (1..6).joinToString(":") { "%02X".format((Math.random() * 256).toInt()) }

    /** Every write the app made, as text, in order. */
    val written = CopyOnWriteArrayList<String>()

    /** The Wi-Fi it joined, once it has; the device code it binds with; whether the cloud took its bind. */
    @Volatile var joined: String? = null
    @Volatile var code: String? = null
    @Volatile var bound = false

    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient()
    private var gatt: BluetoothGatt? = null
    private var pieces = ByteArrayOutputStream()
    /** What a read of its characteristic answers. */
    @Volatile private var answer = deviceId

    private val serviceUuid = UUID.fromString(if (protocol == Protocol.JSON) JSON_SERVICE else BLE2_SERVICE)
    private val characteristicUuid = UUID.fromString(if (protocol == Protocol.JSON) JSON_REQUEST else BLE2_REQUEST)

    /** Starts advertising: a scan from now on finds it. */
    fun advertise(): BleSpeaker {
        val record = ByteArrayOutputStream().apply {
            write(byteArrayOf(2, 1, 6))
            val name = (if (protocol == Protocol.JSON) "iFLY-" else "Home-") + deviceId.takeLast(4)
            write(name.length + 1); write(9); write(name.toByteArray())
            protocol.company?.let { company ->
                write(byteArrayOf(3, 3, 0xF9.toByte(), 0x1F))
                val id = UUID.fromString(clientId)
                val payload = java.nio.ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
                write(19); write(0xFF); write(company and 0xFF); write(company shr 8); write(payload)
            }
            shadowOf(device).setName(if (protocol == Protocol.JSON) "iFLY-" + deviceId.takeLast(4) else null)
        }.toByteArray()
        val parse = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
        val result = ScanResult(device, parse.invoke(null, record) as ScanRecord, -50, System.nanoTime())
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(result)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        return this
    }

    /** The app's GATT client reached it: it offers its setup service and accepts the link. */
    private fun connected(gatt: BluetoothGatt) {
        this.gatt = gatt
        val properties = if (protocol == Protocol.JSON) BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE
        else BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        val characteristic = BluetoothGattCharacteristic(characteristicUuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE))
        characteristic.value = answer.toByteArray()
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val link = shadowOf(gatt)
        link.addDiscoverableService(service)
        link.allowCharacteristicNotification(characteristic)
        link.setGattCallback(Link(link.gattCallback))
        main.post { link.notifyConnection(address) }
    }

    /** Between the app's GATT client and its callback: hands each write to the speaker and answers reads. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            take(characteristic.value ?: ByteArray(0))
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            characteristic.value = answer.toByteArray()
            app.onCharacteristicRead(gatt, characteristic, characteristic.value, status)
        }
    }

    /** One write of the app; pieces are joined as bytes, as a piece may end inside a character. */
    private fun take(bytes: ByteArray) {
        val text = String(bytes, Charsets.UTF_8)
        written.add(text)
        when {
            text == "keep-alive" -> {}
            text == "disconnect" -> main.post { gatt?.let { shadowOf(it).notifyDisconnection(address) } }
            protocol == Protocol.JSON -> {
                val request = JSONObject(text)
                answer = when {
                    !join(request.optString("ssid"), request.optString("password")) -> "wifi_failed"
                    else -> verificationUri() ?: "setup_failed"
                }
            }
            protocol == Protocol.WHOLE -> setup(text)
            else -> {
                pieces.write(bytes)
                val payload = String(pieces.toByteArray(), Charsets.UTF_8)
                if (payload.endsWith("\nend")) setup(payload).also { pieces = ByteArrayOutputStream() }
            }
        }
    }

    /** A BLE2 payload: "id", "pwd" and "code" lines; it joins the Wi-Fi and binds with the code. */
    private fun setup(payload: String) {
        val lines = payload.lines().associate { it.substringBefore(' ') to it.substringAfter(' ', "") }
        if (join(lines["id"] ?: "", lines["pwd"] ?: "")) Thread { bind(lines["code"] ?: "") }.start()
    }

    private fun join(ssid: String, password: String): Boolean =
        (networks[ssid] == password).also { if (it) joined = ssid }

    /**
     * The older protocol: the speaker asks the cloud for a code itself, hands the app the page
     * where the user approves it, and binds once approved.
     */
    private fun verificationUri(): String? {
        val answer = post("/device/codes", JSONObject().put("client_id", clientId).put("device_id", deviceId)) ?: return null
        Thread { bind(answer.getString("device_code")) }.start()
        return answer.getString("verification_uri")
    }

    /** Tries the bind for up to two minutes, as long as the code is not approved yet. */
    private fun bind(code: String) {
        this.code = code
        val body = JSONObject().put("device_code", code).put("device_id", deviceId).put("client_id", clientId)
        val until = System.currentTimeMillis() + 120_000
        while (!bound && System.currentTimeMillis() < until) {
            if (post("/device/bind", body) != null) bound = true else Thread.sleep(100)
        }
    }

    /** A JSON request to the cloud; the answer, or null on an error status. */
    private fun post(path: String, body: JSONObject): JSONObject? =
        http.newCall(Request.Builder().url(cloud.url + path).post(body.toString().toRequestBody("application/json".toMediaType())).build())
            .execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }

    companion object {
        const val BLE2_SERVICE = "00001ff9-0000-1000-8000-00805f9b34fb"
        const val BLE2_REQUEST = "00001ffa-0000-1000-8000-00805f9b34fb"
        const val JSON_SERVICE = "75899ea3-f284-4151-aa39-a6f1883c0e31"
        const val JSON_REQUEST = "f602f872-a215-4c6b-9ca7-40b3d4ae7c50"
        const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
