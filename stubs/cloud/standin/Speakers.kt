// Part of the cloud stand-in: one speaker of the signed-in user (/web/user_devices/{device_id}):
// its details, settings, alias, removal and the commands the app sends it, answered from the
// user's speaker list in CloudServer.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class Speakers(private val cloud: CloudServer) : CloudServer.Area {

    /** The settings the app can change on a speaker, by device id. */
    val settings = ConcurrentHashMap<String, JSONObject>()

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        if (!path.startsWith("/web/user_devices/")) return null
        val parts = path.removePrefix("/web/user_devices/").split("/")
        val list = cloud.speakers[user].orEmpty()
        val speaker = list.firstOrNull { it.getString("device_id") == parts[0] } ?: return cloud.status(404, "no such speaker")
        val id = parts[0]
        val setting = settings.getOrPut(id) { JSONObject().put("children_mode", false).put("continous_mode", false).put("zone", "UTC") }
        return when {
            parts.size == 1 && method == "GET" -> cloud.json(detail(speaker, setting))
            parts.size == 1 && method == "PUT" -> {
                val change = JSONObject(request.body.readUtf8())
                listOf("children_mode", "continous_mode", "zone").filter { change.has(it) }.forEach { setting.put(it, change.get(it)) }
                if (change.optString("alias").isNotEmpty()) speaker.put("alias", change.getString("alias"))
                cloud.json(detail(speaker, setting))
            }
            parts.size == 1 && method == "DELETE" -> {
                cloud.speakers[user]?.remove(speaker)
                settings.remove(id)
                message("removed")
            }
            parts.size == 2 && parts[1] == "alias" && method == "PUT" -> {
                val alias = JSONObject(request.body.readUtf8()).optString("alias").trim()
                if (alias.isEmpty()) return cloud.status(400, "alias is empty")
                speaker.put("alias", alias)
                message("alias saved")
            }
            parts.size == 2 && method == "POST" && parts[1] in listOf("reboot", "reset_network", "restore_factory") -> {
                when (parts[1]) {
                    // A speaker that forgot its network is offline; one reset to factory leaves its user.
                    "reset_network" -> cloud.speakerStatus(id, "offline")
                    "restore_factory" -> cloud.speakers[user]?.remove(speaker)
                }
                message(parts[1])
            }
            else -> cloud.status(404, "not found")
        }
    }

    /** The details screen's form: the list entry, its settings, the commands it takes and its user manual's page. */
    private fun detail(speaker: JSONObject, setting: JSONObject): JSONObject {
        val detail = JSONObject(speaker.toString())
        setting.keys().forEach { detail.put(it, setting.get(it)) }
        val manual = JSONObject().put("name", "User manual").put("url", "${cloud.url}/h5/user-manual")
        return detail.put("reboot", true).put("reset_network", true).put("restore_factory", true).put("extra", JSONArray().put(manual))
    }

    private fun message(text: String) = cloud.json(JSONObject().put("code", "0").put("message", text))
}
