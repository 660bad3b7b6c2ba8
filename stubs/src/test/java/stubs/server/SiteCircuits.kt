package stubs.server

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the site's shared circuits (api/circuits.php): one JSON POST per action ("a"), from a phone known by
 * its Stand id. Keeps the circuits and every version of their corners in memory. The first phone to share a circuit
 * publishes it; later proposals are published at once by a developer or a confirmed contributor ("dev", "conf"), put
 * to a vote for a tester ("essai") and left pending for anyone else, until a developer checks them. Roles are the
 * site's own: [role] sets one, as the site's admin would.
 */
object SiteCircuits {
    private class Ver(val id: Int, val skey: String, val ver: Int, var status: String, val note: String,
                      val at: Long, val by: String, val data: JSONObject)
    private class Track(val skey: String, val name: String, val vers: MutableList<Ver> = mutableListOf()) {
        val current: Ver? get() = vers.lastOrNull { it.status == "published" }
    }

    private val roles = HashMap<String, String>()
    private val tracks = LinkedHashMap<String, Track>()
    private var nextId = 1

    /** The site's admin gives phone [id] a role. */
    @Synchronized fun role(id: String, role: String) { roles[id] = role }

    fun start() = StandInServer.serve("pitbox.invalid", "api/circuits.php") { call ->
        val o = JSONObject(call.text)
        synchronized(this) { StandInServer.Answer(200, answer(o, call.ex.remoteAddress.address.hostAddress).toString()) }
    }

    private fun answer(o: JSONObject, from: String): JSONObject {
        val id = o.optString("id")
        val role = roles[id] ?: ""
        val out = JSONObject().put("role", role)
        fun ver(v: Ver) = JSONObject().put("id", v.id).put("key", v.skey).put("name", tracks[v.skey]?.name ?: "")
            .put("ver", v.ver).put("status", v.status).put("note", v.note).put("at", v.at).put("mine", v.by == id)
        fun withTrack(t: Track): JSONObject {
            val c = t.current ?: return out
            return out.put("track", JSONObject().put("skey", t.skey).put("ver", c.ver).put("name", t.name)).put("data", c.data)
        }
        // A version takes the number after the last published one; a proposal carries the number it would get.
        fun publish(t: Track, data: JSONObject, by: String, note: String, status: String = "published"): Ver =
            Ver(nextId++, t.skey, (t.vers.filter { it.status == "published" }.maxOfOrNull { it.ver } ?: 0) + 1, status, note,
                System.currentTimeMillis(), by, data).also { t.vers += it }
        val all = tracks.values.flatMap { it.vers }
        return when (o.optString("a")) {
            "hello" -> {
                val since = o.optLong("since") * 1000
                out.put("todo", if (role == "dev") all.count { it.status == "pending" } else 0)
                    .put("mine", all.count { it.by == id && it.at >= since }).put("notify", true)
                // the tester role of the assistant, as the site's proxy holds it for this caller
                SiteClaude.role(from)?.let { out.put("claude", it) } ?: out
            }
            "get" -> {
                val key = o.optString("key")
                val t = tracks[key] ?: tracks.values.firstOrNull { near(it, o.optDouble("lat"), o.optDouble("lon")) }
                if (t == null) out else withTrack(t)
            }
            "first" -> {
                val key = o.optString("key")
                val t = tracks.getOrPut(key) { Track(key, o.optString("name")) }
                if (t.current == null) publish(t, o.getJSONObject("data"), id, "")
                withTrack(t)
            }
            "propose" -> {
                val t = tracks[o.optString("skey")] ?: return out.put("res", "unknown")
                val status = when (role) { "dev", "conf" -> "published"; "essai" -> "vote"; else -> "pending" }
                publish(t, o.getJSONObject("data"), id, o.optString("note"), status)
                out.put("res", status)
                if (status == "published") withTrack(t) else out
            }
            "list" -> out.put("tracks", JSONArray(tracks.values.mapNotNull { t ->
                t.current?.let { JSONObject().put("key", t.skey).put("name", t.name).put("ver", it.ver).put("at", it.at) }
            }))
            "pending" -> out.put("vers", JSONArray(all.filter { it.status == "pending" }.map(::ver)))
            "mine" -> out.put("vers", JSONArray(all.filter { it.by == id }.map(::ver)))
            "track" -> {
                val t = tracks[o.optString("key")] ?: return out
                withTrack(t).put("vers", JSONArray(t.vers.map(::ver)))
            }
            "undo" -> {
                val v = all.firstOrNull { it.id == o.optInt("vid") } ?: return out.put("error", "unknown")
                if (v.by != id && role != "dev") return out.put("error", "not yours")
                v.status = "undone"
                out.put("ok", true)
            }
            "republish" -> {
                val v = all.firstOrNull { it.id == o.optInt("vid") }
                if (v == null || role != "dev") out.put("ok", false)
                else { publish(tracks.getValue(v.skey), v.data, id, v.note); out.put("ok", true) }
            }
            "check" -> {
                val v = all.firstOrNull { it.id == o.optInt("vid") && it.status in setOf("pending", "vote") }
                if (v == null || role != "dev") out.put("ok", false)
                else { v.status = "checked"; publish(tracks.getValue(v.skey), v.data, v.by, v.note); out.put("ok", true) }
            }
            else -> out.put("error", "action")
        }
    }

    /** A circuit within 3 km of the asked place, from the centre of its published path. */
    private fun near(t: Track, lat: Double, lon: Double): Boolean {
        val p = t.current?.data?.optJSONArray("path") ?: return false
        if (p.length() == 0 || lat.isNaN()) return false
        val cLat = (0 until p.length()).sumOf { p.getJSONArray(it).getDouble(0) } / p.length()
        val cLon = (0 until p.length()).sumOf { p.getJSONArray(it).getDouble(1) } / p.length()
        val dy = (cLat - lat) * 111_000.0
        val dx = (cLon - lon) * 111_000.0 * Math.cos(Math.toRadians(lat))
        return Math.hypot(dx, dy) < 3000.0
    }
}
