// Part of the cloud stand-in: each user's favourites (songs and albums, by tag), the sync from the
// music source, and each speaker's play history, answered at /web/music/collections* and
// /web/music/records* from that state.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps each user's favourites and each speaker's play history in memory, and answers the
 * collection and record paths from that state. In its init block it reads cloud.music and gives it
 * two things: the liked check, and the song sources for the play kinds "collection" and "record".
 * Music.played hands each song it logs to record. Favourite lists are keyed "tag/type" under each
 * user and are created on first read by list, so even a GET leaves empty lists behind. A sync POST
 * starts at most one daemon thread per user at a time. After SYNC_TIME, that thread reports the
 * number of liked songs through cloud.changed and clears the user from syncing.
 */
class Favourites(private val cloud: CloudServer) : CloudServer.Area {

    /** The tags of favourites and history, id to name; tag 3 holds videos. */
    val tags = linkedMapOf(1 to "Music", 2 to "Stories", 3 to "Videos")

    /** User to "tag/like_type" to entries in the app's CollectionSong form, newest first. */
    val liked = ConcurrentHashMap<String, MutableMap<String, MutableList<JSONObject>>>()

    /** Speaker to its records in the app's LatestRecord form (with tag_id), latest first. */
    val history = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Users whose sync from the music source is running. */
    val syncing: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val recordIds = AtomicInteger()

    init {
        // The music area asks whether a song or album is liked, and plays a tag's liked songs or records.
        cloud.music.liked = { user, id -> liked[user].orEmpty().values.any { list -> list.any { it.getString("id") == id } } }
        cloud.music.sources["collection"] = { user, tagId -> list(user, tagId ?: 1, "single").map { it.getString("id") } }
        cloud.music.sources["record"] = { user, tagId ->
            cloud.speakers[user].orEmpty().flatMap { history[it.getString("device_id")].orEmpty() }
                .filter { it.getInt("tag_id") == tagId }.map { it.getString("music_id") }
        }
    }

    fun list(user: String, tagId: Int, type: String): MutableList<JSONObject> =
        liked.getOrPut(user) { ConcurrentHashMap() }.getOrPut("$tagId/$type") { CopyOnWriteArrayList() }

    /** Likes a song or album (type "single" or "album") under the tag; a second like changes nothing. */
    fun like(user: String, tagId: Int, type: String, entry: JSONObject) {
        val list = list(user, tagId, type)
        if (list.none { it.getString("id") == entry.getString("id") }) list.add(0, entry)
    }

    /** A song the speaker played: its record moves to the top of the history, counted once more. */
    fun record(deviceId: String, song: JSONObject) {
        val records = history.getOrPut(deviceId) { CopyOnWriteArrayList() }
        val id = song.getString("id")
        val old = records.firstOrNull { it.getString("music_id") == id }
        records.remove(old)
        records.add(
            0, JSONObject().put("id", old?.getInt("id") ?: recordIds.incrementAndGet()).put("music_id", id)
                .put("music_name", song.opt("name")).put("music_artist", song.opt("artist"))
                .put("image_url", song.opt("image")).put("album_id", song.opt("album_id"))
                .put("business", song.opt("business")).put("source_type", song.opt("source_type"))
                .put("tag_id", song.optInt("tag_id", 1)).put("count", (old?.getInt("count") ?: 0) + 1)
        )
    }

    /**
     * The user's sync from the music source ends, a while after it started: the user is told
     * (status false: no longer syncing) how many of the liked songs it synced.
     */
    private fun syncDone(user: String) {
        val count = liked[user].orEmpty().filterKeys { it.endsWith("/single") }.values.sumOf { it.size }
        syncing.remove(user)
        cloud.changed(user, "", "kugou_sync_status", JSONObject().put("status", false).put("message", "Synced $count songs"))
    }

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        return when {
            (path == "/web/music/collections/tags" || path == "/web/music/records/tags") && method == "GET" ->
                cloud.json(JSONObject().put("tags", JSONArray(tags.map { (id, name) ->
                    JSONObject().put("id", id).put("name", name).put("value", name.lowercase())
                })))
            path == "/web/music/collections" && method == "GET" -> {
                val tagId = url.queryParameter("tag_id")?.toIntOrNull() ?: 0
                cloud.json(
                    JSONObject().put("sync_result", syncResult(user))
                        .put("single", JSONObject().put("collections", JSONArray(list(user, tagId, "single"))))
                        .put("album", JSONObject().put("collections", JSONArray(list(user, tagId, "album"))))
                )
            }
            path == "/web/music/collections/sync" && method == "POST" -> {
                if (syncing.add(user)) Thread { Thread.sleep(SYNC_TIME); syncDone(user) }.apply { isDaemon = true }.start()
                cloud.json(JSONObject().put("kugou_sync_result", syncResult(user)))
            }
            path == "/web/music/collections" && method == "POST" -> {
                val body = JSONObject(request.body.readUtf8())
                val type = body.optString("like_type", "single")
                val id = if (type == "album") body.optString("album_id") else body.optString("media_id")
                val known = (cloud.music.songs[id] ?: cloud.music.albums[id]) ?: return cloud.status(404, "no such song or album")
                val tagId = if (body.isNull("tag_id")) known.optInt("tag_id", 1) else body.getInt("tag_id")
                like(
                    user, tagId, type, JSONObject().put("id", id).put("name", known.opt("name"))
                        .put("artist", known.opt("artist")).put("music_img", known.opt("image"))
                        .put("source_type", body.opt("source_type") ?: known.opt("source_type"))
                        .put("business", body.opt("business") ?: known.opt("business"))
                        .put("album_id", body.opt("album_id") ?: known.opt("album_id")).put("available", true)
                )
                message("Liked")
            }
            path == "/web/music/collections" && method == "DELETE" -> {
                val body = JSONObject(request.body.readUtf8())
                val type = body.optString("like_type", "single")
                val ids = body.optJSONArray("media_ids") ?: JSONArray()
                val gone = (0 until ids.length()).map { ids.optString(it) }.toSet()
                val lists = if (body.isNull("tag_id")) tags.keys.map { list(user, it, type) } else listOf(list(user, body.getInt("tag_id"), type))
                lists.forEach { list -> list.removeAll { it.getString("id") in gone } }
                message("Removed from favourites")
            }
            path.startsWith("/web/music/collections/sources/") && method == "DELETE" -> {
                val source = path.removePrefix("/web/music/collections/sources/")
                liked[user]?.values?.forEach { list -> list.removeAll { it.optString("source_type") == source } }
                message("Removed the favourites of $source")
            }
            path == "/web/music/records" && method == "GET" -> {
                val deviceId = url.queryParameter("device_id") ?: ""
                if (cloud.speakers[user].orEmpty().none { it.getString("device_id") == deviceId }) {
                    return cloud.status(404, "no such speaker")
                }
                val tagId = url.queryParameter("tag_id")?.toIntOrNull() ?: 0
                val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                val records = history[deviceId].orEmpty().filter { it.getInt("tag_id") == tagId }
                cloud.json(
                    JSONObject().put("limit", PAGE).put("page", page).put("total", records.size)
                        .put("result", JSONArray(records.drop((page - 1) * PAGE).take(PAGE)))
                )
            }
            path == "/web/music/records" && method == "DELETE" -> {
                val ids = JSONObject(request.body.readUtf8()).optJSONArray("ids") ?: JSONArray()
                val gone = (0 until ids.length()).map { ids.optInt(it) }.toSet()
                cloud.speakers[user].orEmpty().forEach { speaker ->
                    history[speaker.getString("device_id")]?.removeAll { it.getInt("id") in gone }
                }
                message("Deleted")
            }
            else -> null
        }
    }

    private fun syncResult(user: String) = JSONObject().put("status", user in syncing)
        .put("message", if (user in syncing) "Syncing from the music source" else "Not syncing")

    private fun message(text: String) = cloud.json(JSONObject().put("code", "0").put("message", text))

    private companion object {
        const val PAGE = 10
        const val SYNC_TIME = 1000L
    }
}
