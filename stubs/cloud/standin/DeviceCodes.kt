// Part of the cloud stand-in: the device codes that bind a speaker set up over Bluetooth LE.
// The app asks for a code for a client and device (POST /web/device_codes) and polls it
// (GET /web/device_codes/{code}); a speaker without one asks itself (POST /device/codes) and shows
// its user code on a verification page, where the user approves it
// (POST /web/device_codes/{user_code}/approve). The speaker binds with the code (POST /device/bind)
// once a user holds it.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DeviceCodes(private val cloud: CloudServer) : CloudServer.Area {

    class Code(val clientId: String, val deviceId: String, val userCode: String) {
        @Volatile var user: String? = null
        @Volatile var bound = false
    }

    /** Device code to its state. */
    val codes = ConcurrentHashMap<String, Code>()

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        return when {
            path == "/web/device_codes" && method == "POST" ->
                issue(url.queryParameter("client_id") ?: "", url.queryParameter("device_id") ?: "", user)
                    ?.let { cloud.json(JSONObject().put("device_code", it)) } ?: unknown()
            path.startsWith("/web/device_codes/") && path.endsWith("/approve") && method == "POST" -> {
                val userCode = path.removePrefix("/web/device_codes/").removeSuffix("/approve")
                val code = codes.values.firstOrNull { it.userCode == userCode && it.user == null }
                    ?: return cloud.status(404, "no such user code")
                code.user = user
                cloud.json(JSONObject().put("code", "0000").put("client_id", code.clientId))
            }
            path.startsWith("/web/device_codes/") && method == "GET" -> {
                val code = codes[path.removePrefix("/web/device_codes/")]?.takeIf { it.user == user }
                    ?: return cloud.status(404, "no such device code")
                if (code.bound) cloud.json(JSONObject().put("code", "0000").put("message", "bound"))
                else cloud.json(JSONObject().put("code", "3002").put("message", "waiting for the device")).setResponseCode(409)
            }
            path == "/device/codes" && method == "POST" -> {
                val body = JSONObject(request.body.readUtf8())
                val deviceCode = issue(body.optString("client_id"), body.optString("device_id"), null) ?: return unknown()
                val userCode = codes[deviceCode]!!.userCode
                cloud.json(JSONObject().put("device_code", deviceCode).put("user_code", userCode)
                    .put("verification_uri", "${cloud.url}/h5/device?user_code=$userCode"))
            }
            path == "/device/bind" && method == "POST" -> {
                val body = JSONObject(request.body.readUtf8())
                val code = codes[body.optString("device_code")]
                    ?.takeIf { it.deviceId == body.optString("device_id") && it.clientId == body.optString("client_id") }
                    ?: return cloud.status(403, "invalid device code")
                val owner = code.user ?: return cloud.status(409, "not approved yet")
                cloud.bindSpeaker(owner, code.deviceId, code.clientId)
                code.bound = true
                cloud.json(JSONObject().put("code", "0000"))
            }
            else -> null
        }
    }

    /** A new device code for a catalogue client's device, held by the user given (null: none yet). */
    private fun issue(clientId: String, deviceId: String, user: String?): String? {
        if (cloud.catalogue.byClientId(clientId) == null || deviceId.isEmpty()) return null
        val deviceCode = UUID.randomUUID().toString()
        codes[deviceCode] = Code(clientId, deviceId, (100000 + codes.size).toString()).also { it.user = user }
        return deviceCode
    }

    private fun unknown() = cloud.status(404, "unknown device")
        .setBody(JSONObject().put("title", "Unknown device").put("message", "This speaker can't be added to an account").toString())
}
