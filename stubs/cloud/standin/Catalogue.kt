// Part of the cloud stand-in: the product catalogue (named tags and products in the app's Product
// form, one model each with its connect_way), its paged tag lists, keyword search and single
// products (the app's DeviceApi), and the client descriptions the SDK asks for
// (/web/clients/{client_id}). Speakers bound at the stand-in name one of these client ids.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Catalogue(private val cloud: CloudServer) : CloudServer.Area {

    /** Tag to its products. */
    val tags = linkedMapOf<String, MutableList<JSONObject>>()

    /** Tag to the name its tab shows. */
    val names = linkedMapOf("speakers" to "Speakers", "portable" to "Portable")

    init {
        product("speakers", "Wi-Fi Speaker", "client-smartconfig", 1, null)
        product("speakers", "QR Speaker", "client-qr", 2, null)
        product("speakers", "Classic BLE Speaker", "client-ble", 3, null)
        // Its speaker also takes the sound wave over Bluetooth (A2DP), under a name of this prefix.
        product("speakers", "Sound Speaker", "client-sound", 4, null).put("a2dp", JSONObject().put("prefix", "HomeSound-"))
        // A BLE2 speaker advertises its client id as 16 bytes, so that id is a UUID.
        product("portable", "BLE Speaker", "b1e25ea7-0000-4000-8000-000000000005", 5, null)
        product("portable", "Hotspot Speaker", "client-ap", 6, "HOME-")
    }

    /** Adds a product with one model of the connect way given; its JSON. */
    fun product(tag: String, name: String, clientId: String, connectWay: Int, wifiPrefix: String?): JSONObject {
        val model = JSONObject().put("name", name).put("connect_way", connectWay).put("desc", "$name setup")
            .put("checkbox_hint", "The light is blinking").put("wifi_prefix", wifiPrefix)
            .put("bind_image", "/images/$clientId-bind.png").put("bind_hint", "Hold the button for 5 seconds")
        val product = JSONObject().put("name", name).put("desc", "A $name").put("image", "/images/$clientId.png")
            .put("client_id", clientId).put("brand", JSONObject().put("name", "Home").put("logo", "/images/logo.png"))
            .put("models", JSONArray().put(model)).put("available", true)
        tags.getOrPut(tag) { mutableListOf() }.add(product)
        return product
    }

    fun byClientId(clientId: String): JSONObject? = tags.values.flatten().firstOrNull { it.getString("client_id") == clientId }

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        if (method != "GET") return null
        val url = request.requestUrl!!
        return when {
            path == "/web/bind_devices/tags" && url.queryParameter("tag") == null ->
                array(tags.keys.map { JSONObject().put("name", names[it] ?: it).put("tag", it) })
            path == "/web/bind_devices/tags" -> {
                val products = tags[url.queryParameter("tag")].orEmpty()
                val size = url.queryParameter("size")?.toIntOrNull() ?: 30
                val page = url.queryParameter("page")?.toIntOrNull() ?: 1
                val items = products.drop((page - 1).coerceAtLeast(0) * size).take(size)
                cloud.json(JSONObject().put("total", products.size).put("items", JSONArray(items)))
            }
            path == "/web/bind_devices/search" -> {
                val keyword = url.queryParameter("keyword").orEmpty().trim()
                array(tags.values.flatten().filter { keyword.isNotEmpty() && it.getString("name").contains(keyword, true) })
            }
            path == "/bind_devices" -> array(tags.values.flatten())
            path.startsWith("/bind_devices/") ->
                byClientId(path.removePrefix("/bind_devices/"))?.let { cloud.json(it) } ?: cloud.status(404, "no such product")
            path.startsWith("/devices/") && path.endsWith("/info") ->
                byClientId(path.removePrefix("/devices/").removeSuffix("/info"))?.let {
                    val way = it.getJSONArray("models").getJSONObject(0).getInt("connect_way")
                    cloud.json(JSONObject().put("can_set_client", false).put("connect_way", way))
                } ?: cloud.status(404, "no such client")
            path.startsWith("/web/clients/") ->
                byClientId(path.removePrefix("/web/clients/"))?.let {
                    cloud.json(JSONObject().put("client_id", it["client_id"]).put("client_name", it["name"]).put("client_image", it["image"]))
                } ?: cloud.status(404, "no such client")
            else -> null
        }
    }

    private fun array(items: List<JSONObject>) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(JSONArray(items).toString())
}
