// Part of the cloud stand-in: the codes that bind a new speaker. The app asks for an auth code
// (/web/auth_codes) and hands it to the speaker, which binds itself with it
// (/device/auth_bind); a speaker asks for a binding code (/device/binding_codes) and hands it to
// the app, which binds it (/web/user/bind_device).
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AuthCodes(private val cloud: CloudServer) : CloudServer.Area {

    /** An auth code a user asked for; createdAt in seconds; deviceId once a speaker bound with it. */
    class AuthCode(val user: String, val clientId: String, var createdAt: Long, val expiresIn: Int, var deviceId: String? = null) {
        val expired: Boolean get() = (createdAt + expiresIn) * 1000 <= System.currentTimeMillis()
    }

    /** A binding code a speaker asked for. */
    class BindingCode(val deviceId: String, val clientId: String)

    val authCodes = ConcurrentHashMap<String, AuthCode>()
    val bindingCodes = ConcurrentHashMap<String, BindingCode>()
    private val random = SecureRandom()

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? = when {
        path == "/web/auth_codes" && method == "POST" -> {
            val clientId = request.requestUrl!!.queryParameter("client_id") ?: ""
            if (cloud.catalogue.byClientId(clientId) == null) cloud.status(404, "no such client") else {
                val code = AuthCode(user, clientId, System.currentTimeMillis() / 1000, 600)
                val key = UUID.randomUUID().toString()
                authCodes[key] = code
                cloud.json(JSONObject().put("interval", 5).put("expires_in", code.expiresIn).put("created_at", code.createdAt).put("auth_code", key))
            }
        }
        path.startsWith("/web/auth_codes/") && method == "GET" -> {
            val code = authCodes[path.removePrefix("/web/auth_codes/")]?.takeIf { it.user == user }
            when {
                code == null -> code(404, "3004", "no such auth code")
                code.deviceId != null -> code(200, "0000", "bound")
                code.expired -> code(400, "3001", "auth code expired")
                else -> code(400, "3002", "waiting for the device")
            }
        }
        path == "/web/user/bind_device" && method == "POST" -> {
            val body = JSONObject(request.body.readUtf8())
            val deviceId = body.optString("device_id")
            val code = bindingCodes[body.optString("code")]?.takeIf { it.deviceId == deviceId }
            if (code == null) cloud.status(400, "wrong binding code") else {
                bindingCodes.remove(body.optString("code"))
                cloud.bindSpeaker(user, deviceId, code.clientId)
                cloud.json(JSONObject().put("device_id", deviceId).put("client_id", code.clientId))
            }
        }
        // The speaker's own calls, not signed in.
        path == "/device/auth_bind" && method == "POST" -> {
            val body = JSONObject(request.body.readUtf8())
            val code = authCodes[body.optString("auth_code")]
            when {
                code == null || code.deviceId != null -> code(404, "3004", "no such auth code")
                code.expired -> code(400, "3001", "auth code expired")
                code.clientId != body.optString("client_id") -> code(400, "3003", "wrong client")
                else -> {
                    code.deviceId = body.optString("device_id")
                    cloud.bindSpeaker(code.user, code.deviceId!!, code.clientId)
                    code(200, "0000", "bound")
                }
            }
        }
        path == "/device/binding_codes" && method == "POST" -> {
            val body = JSONObject(request.body.readUtf8())
            val key = (100000 + random.nextInt(900000)).toString()
            bindingCodes[key] = BindingCode(body.optString("device_id"), body.optString("client_id"))
            cloud.json(JSONObject().put("binding_code", key))
        }
        else -> null
    }

    private fun code(status: Int, code: String, message: String) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("code", code).put("message", message).toString())
}
