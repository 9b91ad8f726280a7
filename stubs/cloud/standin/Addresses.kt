// Part of the cloud stand-in: each user's saved addresses (/web/user/addresses, the app's
// AddressApi) and the place table that the AMap stand-ins (stubs/amap) ask in place of AMap's
// servers: /places/search (keyword, city, within a radius of a point) and /places/regeo (the place
// nearest a point).
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Answers the place searches first, since they need no saved state, then claims only paths under
 * /web/user/addresses and returns null for anything else so that CloudServer asks the next area. A
 * user's address map is created on first use. Searches read the shared places list, and saved
 * addresses never join it. The filter needs a keyword match on name or address, an optional city,
 * and an optional radius around a point.
 */
class Addresses(private val cloud: CloudServer) : CloudServer.Area {

    /** Places: id, name, address, lat, lng, province, province_code, city, township, building. */
    val places = mutableListOf(
        place("Olympic Forest Park", "1 Kehui Road, Chaoyang, Beijing", 40.0172, 116.3918, "Beijing", "110000", "Beijing", "Yayuncun"),
        place("Wudaokou Station", "Chengfu Road, Haidian, Beijing", 39.9926, 116.3379, "Beijing", "110000", "Beijing", "Xueyuanlu"),
        place("Zhongguancun Tower", "27 Zhongguancun Street, Haidian, Beijing", 39.9834, 116.3162, "Beijing", "110000", "Beijing", "Zhongguancun"),
        place("Bund Centre", "222 Yan'an East Road, Huangpu, Shanghai", 31.2331, 121.4846, "Shanghai", "310000", "Shanghai", "Waitan"),
    )

    /** Each user's saved addresses by id, oldest first, in the Address form (id, alias, lat, lng, addr, province, city, building). */
    val saved = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    /**
     * The id is "P" plus the first 8 characters of a UUID derived from the name, so a name gets
     * the same id on every run. Places with the same name would share an id.
     */
    fun place(name: String, address: String, lat: Double, lng: Double, province: String, provinceCode: String, city: String, township: String) =
        JSONObject().put("id", "P" + UUID.nameUUIDFromBytes(name.toByteArray()).toString().take(8)).put("name", name)
            .put("address", address).put("lat", lat).put("lng", lng).put("province", province).put("province_code", provinceCode)
            .put("city", city).put("township", township).put("building", "")

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        if (path == "/places/search" && method == "GET") {
            val keywords = url.queryParameter("keywords").orEmpty()
            val city = url.queryParameter("city").orEmpty()
            val centre = url.queryParameter("location")?.let(::point)
            val radius = url.queryParameter("radius")?.toDoubleOrNull() ?: 0.0
            val found = places.filter {
                // A blank or missing keyword finds nothing. City matches either the city name or
                // the province code. With no parsable location, or a radius of 0 or less, distance
                // is ignored and the table order is kept.
                keywords.isNotBlank() && (it.getString("name").contains(keywords, true) || it.getString("address").contains(keywords, true)) &&
                    (city.isEmpty() || city == it.getString("city") || city == it.getString("province_code")) &&
                    (centre == null || radius <= 0 || distance(centre, it) <= radius)
            }.sortedBy { if (centre == null) 0.0 else distance(centre, it) }
            return cloud.json(JSONObject().put("places", JSONArray(found)))
        }
        if (path == "/places/regeo" && method == "GET") {
            // The nearest place is returned as a one-element "places" list, or as an empty list
            // when the table is empty.
            val centre = url.queryParameter("location")?.let(::point) ?: return cloud.status(400, "no location")
            return cloud.json(JSONObject().put("places", JSONArray(listOfNotNull(places.minByOrNull { distance(centre, it) }))))
        }
        if (!path.startsWith("/web/user/addresses")) return null
        // The synchronized LinkedHashMap keeps insertion order, which is why the GET lists
        // addresses oldest first.
        val mine = saved.getOrPut(user) { Collections.synchronizedMap(LinkedHashMap()) }
        val id = path.removePrefix("/web/user/addresses").removePrefix("/")
        return when {
            // The list comes back as a bare JSON array, not wrapped in an object like the place
            // answers.
            id.isEmpty() && method == "GET" -> MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONArray(mine.values.toList()).toString())
            id.isEmpty() && method == "POST" -> {
                // The server always assigns a fresh random id, replacing any id in the body.
                val address = JSONObject(request.body.readUtf8()).put("id", UUID.randomUUID().toString())
                mine[address.getString("id")] = address
                cloud.json(address)
            }
            // An unknown id gives 404 for every method. Other methods on a known id return null
            // and fall through to the next area.
            mine[id] == null -> cloud.status(404, "no such address")
            method == "PUT" -> {
                // The body replaces the whole entry under the path's id. The entry keeps its place
                // in the order because the key already exists.
                val address = JSONObject(request.body.readUtf8()).put("id", id)
                mine[id] = address
                cloud.json(address)
            }
            method == "DELETE" -> {
                mine.remove(id)
                MockResponse().setResponseCode(204)
            }
            else -> null
        }
    }

    /**
     * The point is read as "lat,lng". Anything other than exactly two numbers gives null.
     */
    private fun point(text: String): Pair<Double, Double>? =
        text.split(",").mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }?.let { it[0] to it[1] }

    /** Metres between a point and a place (haversine). */
    private fun distance(p: Pair<Double, Double>, place: JSONObject): Double {
        val (lat1, lng1) = Math.toRadians(p.first) to Math.toRadians(p.second)
        val (lat2, lng2) = Math.toRadians(place.getDouble("lat")) to Math.toRadians(place.getDouble("lng"))
        val h = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin((lng2 - lng1) / 2).pow(2)
        // Uses an Earth radius of 6371 km. For example, Wudaokou Station to Zhongguancun Tower
        // comes to about 2.1 km.
        return 2 * 6371000 * asin(sqrt(h))
    }
}
