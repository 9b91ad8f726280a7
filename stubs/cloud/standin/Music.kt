// Part of the cloud stand-in: the music service. A catalogue (albums of songs, lists drawn from
// them, groups of lists with their sections, banners) and personal voices; per speaker what it
// plays (play list, position, volume, playing or stopped, voice), changed by the control paths
// /web/music/control/* and read back by every answer; the account binding of the voice service.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Builds a fixed catalogue in init: six albums of 25 songs each, three groups of six lists each,
 * and two banners. Each list takes 45 songs from a sliding offset into all songs. It answers the
 * browse, search, playback control, voice and account paths from this catalogue. The player
 * function creates a speaker's Player the first time it is used. Both play and control update that
 * Player, log the song through played (which also writes the favourites history), push the new
 * state through cloud.changed, and then return that same state. The liked flags and the collection
 * and record sources come from functions the favourites area installs; until it does, nothing is
 * liked. Control and voice requests that name a device answer 404 unless that device is among the
 * user's speakers.
 */
class Music(private val cloud: CloudServer) : CloudServer.Area {

    /** What one speaker plays: song ids of its play list, the position in it, volume, state. */
    class Player {
        var kind: String? = null
        var source: String? = null
        var playlist: List<String> = emptyList()
        var position = 0
        var volume = 50
        var playing = false
        var voice: String? = null
        val song: String? get() = playlist.getOrNull(position)
    }

    val songs = linkedMapOf<String, JSONObject>()
    val albums = linkedMapOf<String, JSONObject>()
    val lists = linkedMapOf<String, JSONObject>()
    val groups = linkedMapOf<String, JSONObject>()
    val banners = mutableListOf<JSONObject>()
    val players = ConcurrentHashMap<String, Player>()

    /** Each user's personal voices (voice_name, voice_id, train_ret, listen_url, vcn). */
    val voices = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Each user's songs played, newest first. */
    val history = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Whether the user likes a song; the favourites area answers it. */
    var liked: (user: String, songId: String) -> Boolean = { _, _ -> false }

    /** Songs the play kinds "collection" and "record" play (user, tag id); the favourites area fills it. */
    val sources = ConcurrentHashMap<String, (String, Int?) -> List<String>>()

    init {
        val artists = listOf("Aria", "Bold Beat", "Cloud Choir", "Dune", "Echo Park", "Fable")
        artists.forEachIndexed { a, artist ->
            val albumId = "album-${a + 1}"
            val ids = (1..25).map { n ->
                val id = "song-${a * 25 + n}"
                songs[id] = JSONObject().put("id", id).put("name", "$artist Song $n").put("artist", artist)
                    .put("image", "/images/$albumId.png").put("source", "Home Music").put("source_type", "home")
                    .put("source_description", "From Home Music").put("source_icon", "/images/home-music.png")
                    .put("can_like", true).put("play_permission", true).put("available", true)
                    .put("business", "music").put("album_id", albumId).put("support_voice_transform", a % 2 == 0)
                id
            }
            albums[albumId] = JSONObject().put("id", albumId).put("name", "$artist Album").put("artist", artist)
                .put("image", "/images/$albumId.png").put("source_type", "home").put("business", "music").put("songs", JSONArray(ids))
        }
        val all = songs.keys.toList()
        listOf("Hot" to "tile", "Kids" to "list", "Classics" to "tile").forEachIndexed { g, (name, mode) ->
            val groupId = "group-${g + 1}"
            val items = (1..6).map { n ->
                val listId = "list-${g + 1}-$n"
                val start = (g * 6 + n) * 7
                lists[listId] = JSONObject().put("id", listId).put("name", "$name List $n").put("image", "/images/$listId.png")
                    .put("description", "$name songs, part $n").put("from", "Home Music")
                    .put("category_name", if (n <= 3) "$name Picks" else "$name More")
                    .put("songs", JSONArray((0 until 45).map { all[(start + it) % all.size] }))
                listId
            }
            groups[groupId] = JSONObject().put("id", groupId).put("name", name).put("abbr", name)
                .put("descriptions", JSONArray().put("$name music")).put("display_mode", mode)
                .put("section_id", "section-${g + 1}").put("lists", JSONArray(items))
        }
        (1..2).forEach { banners.add(JSONObject().put("id", "banner-$it").put("name", "Banner $it").put("image", "/images/banner-$it.png").put("url", "/h5/banner-$it")) }
    }

    /** What the speaker plays, or null when nothing has ever been played or set on it. */
    fun state(deviceId: String): Player? = players[deviceId]

    /** A personal voice of the user, as the voice training would make it; its JSON. */
    fun addVoice(user: String, name: String, trainRet: Int = 1): JSONObject {
        val list = voices.getOrPut(user) { CopyOnWriteArrayList() }
        val voice = JSONObject().put("voice_name", name).put("voice_id", "voice-${user.takeLast(4)}-${list.size + 1}")
            .put("train_ret", trainRet).put("listen_url", "/voices/${list.size + 1}.mp3").put("vcn", "x_voice${list.size + 1}")
        list.add(voice)
        return voice
    }

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        val parts = path.removePrefix("/").split("/")
        return when {
            path == "/web/music/groups" && method == "GET" ->
                cloud.json(
                    JSONObject().put("banners", JSONArray(banners.map { JSONObject(it.toString()).put("url", cloud.url + it.getString("url")) }))
                        .put("groups", JSONArray(groups.values.map { group(it, 4) }))
                )
            path.startsWith("/web/music/sections/") && method == "GET" ->
                groups.values.firstOrNull { it.getString("section_id") == parts[3] }?.let { cloud.json(group(it, Int.MAX_VALUE)) }
                    ?: cloud.status(404, "no such section")
            parts.size == 5 && path.startsWith("/web/music/lists/") && parts[4] == "songs" && method == "GET" -> {
                val list = lists[parts[3]] ?: return cloud.status(404, "no such list")
                cloud.json(songList(user, list, page(url.queryParameter("page"), url.queryParameter("limit"), list.getJSONArray("songs"))))
            }
            path.startsWith("/web/music/albums/") && method == "GET" -> {
                val album = albums[parts[3]] ?: return cloud.status(404, "no such album")
                cloud.json(
                    songList(user, album, page(url.queryParameter("page"), url.queryParameter("page_size"), album.getJSONArray("songs")))
                        .put("artist", album["artist"]).put("can_like", true)
                        .put("liked", liked(user, album.getString("id")))
                )
            }
            path == "/web/music/search" && method == "GET" -> search(user, url.queryParameter("keyword") ?: "", url)
            path.startsWith("/web/music/control/play/") && method == "POST" -> play(user, parts[4], JSONObject(request.body.readUtf8()))
            path == "/web/music/control/volume" && method == "PUT" -> {
                val body = JSONObject(request.body.readUtf8())
                val deviceId = body.optString("device_id")
                val volume = body.optInt("volume", -1)
                when {
                    speaker(user, deviceId) == null -> cloud.status(404, "no such device")
                    volume !in 0..100 -> cloud.status(400, "volume out of range")
                    else -> cloud.json(state(user, deviceId, player(deviceId).also { it.volume = volume }))
                }
            }
            parts.size == 5 && path.startsWith("/web/music/control/") && method == "GET" -> {
                if (speaker(user, parts[3]) == null) return cloud.status(404, "no such device")
                val player = player(parts[3])
                when (parts[4]) {
                    "state" -> cloud.json(state(user, parts[3], player))
                    "playlist" -> cloud.json(JSONObject().put("total", player.playlist.size).put("playlist", JSONArray(player.playlist.map { song(user, it) })))
                    else -> null
                }
            }
            parts.size == 5 && path.startsWith("/web/music/control/") && method == "POST" -> control(user, parts[3], parts[4])
            path == "/web/voices" && method == "GET" -> {
                val current = cloud.speakers[user].orEmpty().firstNotNullOfOrNull { players[it.getString("device_id")]?.voice }
                cloud.json(JSONObject().put("current_voice_id", current).put("voices", JSONArray(voices[user].orEmpty())))
            }
            path == "/web/voices/device" && method == "PUT" -> {
                val body = JSONObject(request.body.readUtf8())
                val deviceId = body.optString("device_id")
                val voiceId = body.optString("voice_id").ifEmpty { null }
                when {
                    speaker(user, deviceId) == null -> cloud.status(404, "no such device")
                    voiceId != null && voices[user].orEmpty().none { it.getString("voice_id") == voiceId && it.getInt("train_ret") == 1 } ->
                        cloud.status(400, "no such trained voice")
                    else -> {
                        player(deviceId).voice = voiceId
                        cloud.json(JSONObject().put("code", "0").put("message", if (voiceId == null) "voice cleared" else "voice set"))
                    }
                }
            }
            path == "/web/account/info" && method == "GET" && url.queryParameter("type") == "liusheng" ->
                cloud.json(
                    if (voices[user].isNullOrEmpty()) JSONObject().put("bind_type", "liusheng").put("bind_url", "${cloud.url}/h5/liusheng")
                    else JSONObject().put("bind_type", "liusheng").put("bind_phone", user)
                )
            else -> null
        }
    }

    /** A group in the app's Group form; its lists as items, the first max of them. */
    private fun group(group: JSONObject, max: Int): JSONObject {
        val ids = group.getJSONArray("lists").let { a -> (0 until a.length()).map { a.getString(it) } }
        val items = ids.take(max).map { lists.getValue(it) }.map {
            JSONObject().put("id", it["id"]).put("name", it["name"]).put("image", it["image"])
                .put("description", it["description"]).put("from", it["from"]).put("category_name", it["category_name"])
        }
        return JSONObject().put("name", group["name"]).put("abbr", group["abbr"]).put("descriptions", group["descriptions"])
            .put("display_mode", group["display_mode"]).put("has_more", ids.size > max)
            .put("section_id", group["section_id"]).put("items", JSONArray(items))
    }

    /** The page'th (from 1) slice of limit song ids. */
    private fun page(page: String?, limit: String?, ids: JSONArray): List<String> {
        val size = limit?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val from = ((page?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * size
        return (from until minOf(from + size, ids.length())).map { ids.getString(it) }
    }

    private fun songList(user: String, of: JSONObject, ids: List<String>) =
        JSONObject().put("name", of["name"]).put("image", of["image"]).put("from", of.optString("from", "Home Music"))
            .put("items", JSONArray(ids.map { song(user, it) }))

    private fun song(user: String, id: String): JSONObject =
        JSONObject(songs.getValue(id).toString()).put("liked", liked(user, id))

    private fun search(user: String, keyword: String, url: okhttp3.HttpUrl): MockResponse {
        if (keyword.isBlank()) return cloud.status(400, "keyword is empty")
        val found = songs.values.filter { song ->
            listOf("name", "artist").any { song.getString(it).contains(keyword.trim(), ignoreCase = true) } ||
                albums[song.getString("album_id")]!!.getString("name").contains(keyword.trim(), ignoreCase = true)
        }.map { it.getString("id") }
        val limit = url.queryParameter("limit")?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = (url.queryParameter("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return cloud.json(
            JSONObject().put("total", found.size).put("page", page).put("limit", limit)
                .put("results", JSONArray(page(page.toString(), limit.toString(), JSONArray(found)).map { song(user, it) }))
        )
    }

    private fun speaker(user: String, deviceId: String): JSONObject? =
        cloud.speakers[user].orEmpty().firstOrNull { it.getString("device_id") == deviceId }

    private fun player(deviceId: String) = players.getOrPut(deviceId) { Player() }

    /** The app's MusicState form: speaker volume, music_player playing, the current song. */
    private fun state(user: String, deviceId: String, player: Player): JSONObject =
        JSONObject().put("speaker", JSONObject().put("volume", player.volume).put("mute", player.volume == 0))
            .put("music_player", JSONObject().put("playing", player.playing))
            .put("music", player.song?.let { song(user, it) } ?: JSONObject.NULL)
            .put("device_id", deviceId)

    /**
     * Plays songs on a speaker by kind: song (media_id alone), group (the list media_id, from the
     * song group_id), album (album_id, from media_id), playlist (media_id of the play list),
     * collection and record (the user's songs of tag_id from the favourites area, from media_id).
     */
    private fun play(user: String, kind: String, body: JSONObject): MockResponse {
        val deviceId = body.optString("device_id")
        val speaker = speaker(user, deviceId) ?: return cloud.status(404, "no such device")
        speaker.optJSONObject("music")?.takeIf { !it.optBoolean("enable", true) }?.let {
            return MockResponse().setResponseCode(400).setHeader("Content-Type", "application/json").setBody(
                JSONObject().put("code", "3001").put("message", it.optString("text", "Music is not enabled on this speaker"))
                    .put("redirect_url", it.optString("redirect_url")).put("button_text", "Enable").toString()
            )
        }
        val mediaId = body.optString("media_id").ifEmpty { null }
        val player = player(deviceId)
        val (source, playlist, start) = when (kind) {
            "song" -> Triple(mediaId, listOfNotNull(mediaId?.takeIf { songs.containsKey(it) }), mediaId)
            "group" -> Triple(mediaId, ids(lists[mediaId]), body.optString("group_id").ifEmpty { null })
            "album" -> body.optString("album_id").let { Triple(it, ids(albums[it]), mediaId) }
            "playlist" -> Triple(player.source, player.playlist, mediaId)
            "collection", "record" ->
                Triple(body.optString("tag_id"), sources[kind]?.invoke(user, body.optInt("tag_id"))?.filter { songs.containsKey(it) }
                    ?: listOfNotNull(mediaId?.takeIf { songs.containsKey(it) }), mediaId)
            else -> return cloud.status(404, "no such kind")
        }
        val position = if (start == null) 0 else playlist.indexOf(start)
        if (playlist.isEmpty() || position < 0) return cloud.status(404, "nothing to play")
        // The history has the song before the speaker's state shows it.
        played(user, deviceId, playlist[position])
        player.kind = kind
        player.source = source
        player.playlist = playlist
        player.position = position
        player.playing = true
        cloud.changed(user, deviceId, "music_state", state(user, deviceId, player))
        return cloud.json(state(user, deviceId, player))
    }

    private fun ids(of: JSONObject?): List<String> =
        of?.getJSONArray("songs")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

    private fun control(user: String, deviceId: String, command: String): MockResponse {
        if (speaker(user, deviceId) == null) return cloud.status(404, "no such device")
        val player = player(deviceId)
        if (player.song == null) return cloud.status(400, "nothing is playing")
        when (command) {
            "stop" -> player.playing = false
            "resume" -> player.playing = true
            "next", "previous" -> {
                val size = player.playlist.size
                val position = (player.position + (if (command == "next") 1 else size - 1)) % size
                played(user, deviceId, player.playlist[position])
                player.position = position
                player.playing = true
            }
            else -> return cloud.status(404, "no such command")
        }
        cloud.changed(user, deviceId, "music_state", state(user, deviceId, player))
        return cloud.json(state(user, deviceId, player))
    }

    private fun played(user: String, deviceId: String, song: String) {
        cloud.favourites.record(deviceId, songs.getValue(song))
        val list = history.getOrPut(user) { CopyOnWriteArrayList() }
        list.removeAll { it.getString("id") == song }
        list.add(0, JSONObject(songs.getValue(song).toString()).put("played_at", System.currentTimeMillis()))
    }
}
