// Part of the cloud stand-in: a user's profile, closing the account, the app's latest release and
// the user's speaker list, answered from CloudServer's state.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

class Accounts(private val cloud: CloudServer) : CloudServer.Area {

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? = when {
        path == "/web/user/info" && method == "GET" -> cloud.json(cloud.profiles.getValue(user))
        path == "/web/user/info" && method == "PUT" -> {
            val change = JSONObject(request.body.readUtf8())
            val profile = cloud.profiles.getValue(user)
            // A birthday is a past date, yyyy-MM-dd.
            val birthday = change.optString("birthday").takeIf { change.has("birthday") }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (change.has("birthday") && (birthday == null || birthday.isAfter(LocalDate.now()))) {
                cloud.status(400, "invalid birthday")
            } else {
                listOf("nickname", "gender", "birthday").filter { change.has(it) }.forEach { profile.put(it, change.get(it)) }
                cloud.json(profile)
            }
        }
        // Closing the account: the stand-in forgets the user, its tokens, profile, speakers and plans.
        path == "/web/account" && method == "DELETE" -> {
            cloud.users.remove(user)
            cloud.tokens.values.removeIf { it == user }
            listOf(cloud.profiles, cloud.speakers, cloud.plans).forEach { it.remove(user) }
            cloud.json(JSONObject().put("code", 0).put("message", "ok"))
        }
        path == "/web/app/latest_version" && method == "POST" -> {
            val asked = JSONObject(request.body.readUtf8()).optString("version_number")
            val latest = cloud.latestVersion
            cloud.json(
                JSONObject().put("need_update", newer(latest.getString("version_number"), asked))
                    .put("is_force", latest.optBoolean("is_force")).put("download_link", cloud.url + latest.getString("download_link"))
            )
        }
        path == "/web/user_devices" && method == "GET" ->
            cloud.json(JSONObject().put("devices", JSONArray(cloud.speakers[user].orEmpty())))
        else -> null
    }

    /** Whether dotted version a is newer than b, number by number. */
    private fun newer(a: String, b: String): Boolean {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
