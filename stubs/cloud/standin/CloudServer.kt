// Stand-in for the cloud the app talks to (its REST API, login page, push service): one
// MockWebServer on loopback that keeps users, login codes and tokens, push registrations and
// automation plans in memory and computes every answer from the requests. Tests and the start set
// the system property "home.host" to its address, which points the app's hosts at it.
package standin

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class CloudServer : Dispatcher() {

    class Grant(val clientId: String, val challenge: String, val user: String)

    private val server = MockWebServer()
    val users = ConcurrentHashMap<String, String>()
    val codes = ConcurrentHashMap<String, Grant>()
    val tokens = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /** Requests (path and query) that meet an outage once: 503, and then they are served again. */
    val outages = CopyOnWriteArrayList<String>()

    /** Push: device id to the account and aliases bound to it, and its open socket. */
    val pushAccounts = ConcurrentHashMap<String, String>()
    val pushAliases = ConcurrentHashMap<String, MutableSet<String>>()
    val pushSockets = ConcurrentHashMap<String, WebSocket>()
    private val pushClock = AtomicLong()

    /** Automation plans of each user, by plan token. */
    val plans = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    /** Each user's profile (user_id, phone, nickname, gender, birthday, avatar). */
    val profiles = ConcurrentHashMap<String, JSONObject>()

    /** Each user's speakers, in the form of the device list (device_id, client_id, name, alias, status, ...). */
    val speakers = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** The newest app release: version_number, is_force, download_link. */
    var latestVersion: JSONObject = JSONObject().put("version_number", "2.6.1").put("is_force", false)
        .put("download_link", "/download/app.apk")

    /**
     * One area of the web API (accounts, music, speakers, ...): answers a signed-in user's request
     * under /web/, or null when the path is not its own. Each area keeps its state here or in itself.
     */
    fun interface Area {
        fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse?
    }

    val catalogue = Catalogue(this)
    val music = Music(this)

    /** Favourites by tag and each speaker's play history; the music area records each song played. */
    val favourites = Favourites(this)

    /** The SDK's web-socket push (/web/push). */
    val pushSocket = PushSocket(this)

    val areas = CopyOnWriteArrayList<Area>(
        listOf(
            Accounts(this),
            catalogue,
            Addresses(this),
            music,
            DeviceCodes(this),
            Speakers(this),
            Trade(this),
            VoiceTraining(),
            favourites,
            AuthCodes(this),
            pushSocket,
        )
    )

    val url: String get() = server.url("/").toString().removeSuffix("/")

    init {
        addUser("13800000000", "123456")
    }

    fun start(): CloudServer {
        server.dispatcher = this
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("home.host", url)
        return this
    }

    fun stop() {
        System.clearProperty("home.host")
        pushSockets.values.forEach { it.close(1001, null) }
        pushSocket.close()
        server.shutdown()
    }

    /** Sends a push message to every device bound to the account or alias given. */
    fun push(target: String, content: String): Int {
        val devices = pushSockets.keys.filter { pushAccounts[it] == target || pushAliases[it]?.contains(target) == true }
        devices.forEach { id ->
            pushSockets[id]?.send(JSONObject().put("id", UUID.randomUUID().toString()).put("title", "").put("content", content).toString())
        }
        return devices.size
    }

    /**
     * Tells the app (push) and the SDK's push sockets what changed in the stand-in's state, as
     * {"type": kind, "data": data, "timestamp": ms, rising}: a speaker's play state ("music_state")
     * goes to the speaker's alias and ALIAS sockets, any other kind to the user's account (user_id)
     * and ACCOUNT sockets. How many got it.
     */
    fun changed(user: String, deviceId: String, kind: String, data: JSONObject): Int {
        val time = pushClock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
        val message = JSONObject().put("type", kind).put("data", data).put("timestamp", time).toString()
        val (type, target) = if (kind == "music_state") "ALIAS" to deviceId else "ACCOUNT" to profiles[user]?.optString("user_id").orEmpty()
        return push(target, message) + pushSocket.send(type, target, message)
    }

    /**
     * A speaker going online or offline (what its connection does): its list entry and a push to its
     * user; an offline speaker plays nothing.
     */
    fun speakerStatus(deviceId: String, status: String) {
        if (status == "offline") music.players[deviceId]?.playing = false
        speakers.forEach { (user, list) ->
            list.filter { it.getString("device_id") == deviceId }.forEach {
                it.put("status", status)
                changed(user, deviceId, "device_state", JSONObject().put("device_id", deviceId).put("state", status))
            }
        }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        if (outages.remove(request.path)) return status(503, "unavailable")
        val path = request.requestUrl!!.encodedPath
        val method = request.method ?: ""
        return when {
            path == "/oauth/authorize" && method == "GET" -> loginPage(request)
            path == "/oauth/login" && method == "POST" -> login(request)
            path == "/oauth/token" && method == "POST" -> token(request)
            path == "/push/register" -> json(JSONObject().put("device_id", UUID.randomUUID().toString()))
            path == "/push/bind" -> pushBind(form(request))
            path == "/push/ws" -> pushSocket(request)
            path.startsWith("/web/") -> user(request)?.let { web(it, method, path, request) } ?: status(401, "unauthorized")
            path == "/api/train/uploadfile/wav" && method == "POST" -> trainUpload(request)
            path.startsWith("/h5/") -> page(path.removePrefix("/h5/"))
            // Paths outside /web/ that an area serves (the app's catalogue); the user where signed in.
            else -> areas.firstNotNullOfOrNull { it.answer(user(request) ?: "", method, path, request) } ?: status(404, "not found")
        }
    }

    private fun loginPage(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val fields = listOf("client_id", "redirect_uri", "code_challenge").joinToString("") {
            "<input type=\"hidden\" name=\"$it\" value=\"${url.queryParameter(it) ?: ""}\">"
        }
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            "<html><head><title>Login</title></head><body><form method=\"post\" action=\"/oauth/login\">$fields" +
                "<input name=\"phone\"><input name=\"password\" type=\"password\"><button>Login</button></form></body></html>"
        )
    }

    private fun login(request: RecordedRequest): MockResponse {
        val form = form(request)
        val phone = form["phone"] ?: ""
        if (users[phone] == null || users[phone] != form["password"]) return status(403, "wrong phone or password")
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(form["client_id"] ?: "", form["code_challenge"] ?: "", phone)
        return MockResponse().setResponseCode(302).setHeader("Location", "${form["redirect_uri"]}?code=$code")
    }

    private fun token(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val grant = codes.remove(body.optString("code")) ?: return status(400, "invalid code")
        val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("code_verifier").toByteArray())
        val challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        if (grant.clientId != body.optString("client_id") || grant.challenge != challenge) return status(400, "invalid grant")
        val access = UUID.randomUUID().toString()
        tokens[access] = grant.user
        return json(
            JSONObject().put("access_token", access).put("refresh_token", UUID.randomUUID().toString())
                .put("expires_in", 7200).put("created_at", System.currentTimeMillis() / 1000).put("message", "ok")
        )
    }

    private fun pushBind(form: Map<String, String>): MockResponse {
        val device = form["device_id"] ?: ""
        val value = form["value"] ?: ""
        when (form["kind"]) {
            "account" -> if (value.isEmpty()) pushAccounts.remove(device) else pushAccounts[device] = value
            "alias" -> pushAliases.getOrPut(device) { mutableSetOf() }.add(value)
            "remove_alias" -> if (value.isEmpty()) pushAliases.remove(device) else pushAliases[device]?.remove(value)
        }
        return json(JSONObject().put("code", 0))
    }

    private fun pushSocket(request: RecordedRequest): MockResponse {
        val device = request.requestUrl!!.queryParameter("device_id") ?: ""
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                pushSockets[device] = webSocket
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                pushSockets.remove(device)
            }
        })
    }

    private fun web(user: String, method: String, path: String, request: RecordedRequest): MockResponse {
        areas.firstNotNullOfOrNull { it.answer(user, method, path, request) }?.let { return it }
        val userPlans = plans.getOrPut(user) { ConcurrentHashMap() }
        val url = request.requestUrl!!
        return when {
            path == "/web/ifttts/plans" && method == "GET" ->
                json(JSONObject().put("code", 0).put("plans", JSONArray(userPlans.values.toList())))
            path == "/web/ifttts/plans" && method == "POST" -> {
                val plan = JSONObject(request.body.readUtf8())
                val token = url.queryParameter("token").takeUnless { it.isNullOrEmpty() } ?: UUID.randomUUID().toString()
                plan.put("token", token)
                userPlans[token] = plan
                json(JSONObject().put("code", 0).put("token", token))
            }
            path == "/web/ifttts/plans/check" -> {
                val text = JSONObject(request.body.readUtf8()).optString("text")
                val taken = userPlans.values.any { it.optJSONObject("trigger")?.optString("text") == text }
                json(JSONObject().put("code", 0).put("valid", text.isNotBlank() && !taken))
            }
            path == "/web/ifttts/plans/delete" -> {
                val tokens = JSONObject(request.body.readUtf8()).optJSONArray("tokens") ?: JSONArray()
                val removed = (0 until tokens.length()).count { userPlans.remove(tokens.getString(it)) != null }
                json(JSONObject().put("code", 0).put("deleted", removed))
            }
            path.startsWith("/web/ifttts/plans/") && method == "GET" ->
                userPlans[path.removePrefix("/web/ifttts/plans/")]?.let { json(JSONObject().put("code", 0).put("plan", it)) }
                    ?: status(404, "no such plan")
            else -> status(404, "not found")
        }
    }

    /**
     * The voice-training upload: a WAV body with the training headers gets base.ret_code "000000"
     * and an audio_url named after the body's MD5; the body stays readable in requests.
     */
    private fun trainUpload(request: RecordedRequest): MockResponse {
        val body = request.body.copy().readByteArray()
        val missing = listOf("X-App-Info", "X-Token", "X-Cur-Time", "X-Sign").filter { request.getHeader(it).isNullOrEmpty() }
        val wav = body.size > 44 && String(body, 0, 4, Charsets.US_ASCII) == "RIFF" && String(body, 8, 4, Charsets.US_ASCII) == "WAVE"
        val (code, desc) = when {
            missing.isNotEmpty() -> "100001" to "missing ${missing.joinToString()}"
            !wav -> "100002" to "not a wav file"
            else -> "000000" to "success"
        }
        val answer = JSONObject().put("base", JSONObject().put("ret_code", code).put("ret_desc", desc))
        if (code == "000000") {
            val digest = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02x".format(it) }
            answer.put("audio_url", "$url/train/audio/$digest.wav")
        }
        return json(answer)
    }

    /** The web pages the SDK opens by target: a plain page titled with its target. */
    private fun page(target: String): MockResponse =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><head><title>$target</title></head><body><h1>$target</h1></body></html>")

    /** A new user, as the sign-up the login page stands for would make one. */
    fun addUser(phone: String, password: String): String {
        users[phone] = password
        profiles.getOrPut(phone) {
            JSONObject().put("user_id", UUID.nameUUIDFromBytes(phone.toByteArray()).toString()).put("phone", phone)
                .put("nickname", phone.takeLast(4)).put("gender", 0)
        }
        speakers.getOrPut(phone) { CopyOnWriteArrayList() }
        return phone
    }

    /**
     * Binds a speaker of a catalogue client to the user (what a speaker's own bind does); its entry
     * in the user's speaker list. A speaker bound to another user leaves that user's list, and that
     * user is told ("device_bind").
     */
    fun bindSpeaker(user: String, deviceId: String, clientId: String): JSONObject {
        val product = catalogue.byClientId(clientId)!!
        val previous = speakers.filterValues { list -> list.any { it.getString("device_id") == deviceId } }.keys - user
        speakers.values.forEach { list -> list.removeAll { it.getString("device_id") == deviceId } }
        val speaker = JSONObject().put("device_id", deviceId).put("client_id", clientId).put("name", product["name"])
            .put("alias", product["name"]).put("image", product["image"]).put("status", "online")
            .put("brand", JSONObject(product.getJSONObject("brand").toString()).put("id", clientId))
        speakers.getOrPut(user) { CopyOnWriteArrayList() }.add(speaker)
        previous.forEach {
            changed(it, deviceId, "device_bind", JSONObject().put("device_id", deviceId).put("text", "${product["name"]} is now bound to another account."))
        }
        return speaker
    }

    private fun user(request: RecordedRequest): String? =
        (request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
            // The SDK's push socket sends its token as a query parameter.
            ?: request.requestUrl!!.queryParameter("token").takeIf { request.requestUrl!!.encodedPath == "/web/push" })
            ?.let { tokens[it] }

    fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    fun status(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("code", code).put("message", message).toString())
}
