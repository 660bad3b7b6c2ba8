package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared circuits on the site: a circuit's corners, start line and direction, kept per circuit key
 * (CircuitCorners.key). The first phone that shares a circuit uploads its split; later changes are proposed and
 * published, put to a vote or left pending for a developer. The role ("dev", "conf", "essai") comes with the
 * replies; contributors get the "circuits" pane of the Dev tab.
 *
 * One JSON POST per action, to "api/circuits.php", with this phone's Stand id.
 */
object CircuitShare {

    /** A shared circuit in the list. */
    data class Track(val key: String, val name: String, val ver: Int, val at: Long)

    /** One version of a shared circuit. */
    data class Ver(
        val id: Int, val key: String, val name: String, val ver: Int,
        val status: String, val note: String, val at: Long, val mine: Boolean,
    )

    /** The published version of a circuit as kept here: its server key, version, start line and direction. */
    data class Online(
        val skey: String, val ver: Int, val name: String,
        val start: List<Double>?, val dir: String?,
    )

    val roleState = mutableStateOf("")
    val role: String get() = roleState.value
    /** Versions waiting for a developer. */
    val todo = mutableIntStateOf(0)
    val contributor: Boolean get() = role in setOf("dev", "conf", "essai")

    /** Share my circuits (off by default). */
    var share: Boolean
        get() = Prefs.sp.getBoolean("cs_share", false)
        set(v) { Prefs.sp.edit().putBoolean("cs_share", v).apply() }

    /** Published versions kept here, by circuit key: {skey, ver, name, data}. */
    private val cache = LinkedHashMap<String, JSONObject>()

    /** Role, badge and kept circuits from the last run. */
    fun load() {
        roleState.value = Prefs.str("cs_role")
        todo.intValue = Prefs.str("cs_todo").toIntOrNull() ?: 0
        runCatching {
            val o = JSONObject(Prefs.str("cs_cache").ifEmpty { "{}" })
            synchronized(cache) { o.keys().forEach { k -> cache[k] = o.getJSONObject(k) } }
        }
    }

    suspend fun saveRole(v: String) {
        Prefs.putStr("cs_role", v)
        circuitShareSaveRole(v)
    }

    // ── network ──

    /** One action; null when offline or refused. */
    fun call(a: String, extra: JSONObject.() -> Unit = {}): JSONObject? = runCatching {
        val body = JSONObject().put("a", a).put("id", Stand.id).put("lot", BuildInfo.LOT).apply(extra)
        val r = sitePost("api/circuits.php", body)
        if (r.code != 200) { RunLog.w("circuits", "Circuits partagés : $a → ${r.code}"); return@runCatching null }
        r.json ?: throw org.json.JSONException("no JSON")
    }.getOrElse { RunLog.d("circuits", "Circuits partagés pas joints ($a) : ${it.javaClass.simpleName}"); null }

    /** At app open: role, to-do count and a word from Gomme. */
    fun hello(app: Context) {
        PitBoxApp.scope.launch(Dispatchers.IO) { runCatching { circuitShareHello(app) } }
    }

    /** A circuit's corners and line: the server's version if it has one, else mine goes first (when sharing). */
    suspend fun sync(key: String, name: String, path: List<Pair<Double, Double>>, line: List<Double>,
                     prepare: () -> List<CircuitCorners.Fc>) {
        withContext(Dispatchers.IO) { circuitShareSync(path, key, line, prepare, name) }
    }

    // ── kept versions ──

    fun parseTrack(o: JSONObject): Online? {
        val t = o.optJSONObject("track") ?: return null
        val skey = t.optString("skey").ifEmpty { return null }
        val d = o.optJSONObject("data")
        return Online(skey, t.optInt("ver"), t.optString("name"), d?.let { doubles(it.optJSONArray("start")) }
            ?.takeIf { it.size == 4 }, d?.optString("dir")?.ifEmpty { null })
    }

    fun keep(key: String, tr: Online, data: JSONObject) {
        val e = JSONObject().put("skey", tr.skey).put("ver", tr.ver).put("name", tr.name).put("data", data)
        val all = synchronized(cache) { cache[key] = e; JSONObject(cache.toMap()) }
        Prefs.putStr("cs_cache", all.toString())
        CircuitCorners.tick.intValue++
    }

    fun cached(key: String): Online? {
        val e = synchronized(cache) { cache[key] } ?: return null
        return parseTrack(JSONObject().put("track", e).put("data", e.optJSONObject("data")))
    }

    /** The shared corners of a circuit, numbered in order. */
    fun set(key: String): CircuitCorners.Set? {
        val e = synchronized(cache) { cache[key] } ?: return null
        val d = e.optJSONObject("data") ?: return null
        val a = d.optJSONArray("corners") ?: return null
        val list = (0 until a.length()).map { a.getJSONObject(it) }.map {
            CircuitCorners.Fc(it.optInt("n"), it.optString("name"), it.optDouble("lat"), it.optDouble("lon"))
        }.sortedWith(CircuitShareParseDataComparator())
        if (list.isEmpty()) return null
        return CircuitCorners.Set(list, true, d.optLong("at"), source = "online",
            start = doubles(d.optJSONArray("start")).takeIf { it.size == 4 } ?: emptyList())
    }

    /** The shared start line of a circuit, empty if none. */
    fun start(circuitId: String): List<Double> = cached(circuitId)?.start.orEmpty()

    private fun doubles(a: JSONArray?): List<Double> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optDouble(it) }

    // ── geometry ──

    /** The path thinned to points at least 8 m apart, 600 at most. */
    fun decimate(path: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        for (p in path) {
            val l = out.lastOrNull()
            if (l == null || RaceBox.meters(l.first, l.second, p.first, p.second) >= 8.0) out += p
        }
        val step = (out.size + 599) / 600
        return if (step <= 1) out else out.filterIndexed { i, _ -> i % step == 0 }
    }

    /** Driving direction of a closed path: "cw" or "ccw" (signed area, longitude as x). */
    fun dirOf(path: List<Pair<Double, Double>>): String {
        var a = 0.0
        for (i in path.indices) {
            val (y1, x1) = path[i]; val (y2, x2) = path[(i + 1) % path.size]
            a += x1 * y2 - x2 * y1
        }
        return if (a > 0) "ccw" else "cw"
    }

    fun nearestIdx(path: List<Pair<Double, Double>>, lat: Double, lon: Double): Int =
        path.indices.minByOrNull { RaceBox.meters(path[it].first, path[it].second, lat, lon) } ?: 0

    /** Numbers the corners along the path from the start line, in the shared direction. */
    fun renumber(list: List<CircuitCorners.Fc>, path: List<Pair<Double, Double>>, start: List<Double>?,
                 dir: String?): List<CircuitCorners.Fc> {
        val sorted = if (path.size < 2) list.sortedWith(CircuitShareRenumberComparator()) else {
            val from = if (start != null && start.size == 4)
                nearestIdx(path, (start[0] + start[2]) / 2, (start[1] + start[3]) / 2) else 0
            val reverse = dir != null && dir != dirOf(path)
            list.sortedWith(CircuitShareRenumberPathComparator(path, reverse, from, path.size))
        }
        return sorted.mapIndexed { i, f -> f.copy(n = i + 1) }
    }

    fun toData(list: List<CircuitCorners.Fc>, line: List<Double>, dir: String?,
               path: List<Pair<Double, Double>>): JSONObject = JSONObject()
        .put("corners", JSONArray(list.map {
            JSONObject().put("n", it.n).put("name", it.name).put("lat", it.lat).put("lon", it.lon)
        }))
        .put("start", JSONArray(line.takeIf { it.size == 4 } ?: emptyList<Double>()))
        .put("dir", dir ?: "")
        .put("path", JSONArray(path.map { JSONArray().put(it.first).put(it.second) }))
        .put("at", System.currentTimeMillis())

    // ── proposals and the contributor's pane ──

    /** Proposes a set of corners; "published", "vote" or "pending", null when offline. */
    suspend fun propose(key: String?, skey: String, ver: Int, list: List<CircuitCorners.Fc>, start: List<Double>?,
                        dir: String?, finish: List<Double>, note: String = "", from: Int = 0): String? =
        withContext(Dispatchers.IO) {
            val data = toData(list, start.orEmpty(), dir, emptyList())
            if (finish.size == 4) data.put("finish", JSONArray(finish))
            val r = call("propose") {
                if (key != null) put("key", key)
                put("skey", skey); put("ver", ver); put("data", data); put("note", note.take(500))
                if (from > 0) put("from", from)
            } ?: return@withContext null
            val res = r.optString("res")
            // A published change replaces the kept version.
            if (key != null) parseTrack(r)?.let { keep(key, it, r.getJSONObject("data")) }
            RunLog.i("circuits", "Virages proposés : $res")
            res
        }

    private fun vers(a: JSONArray?): List<Ver> = if (a == null) emptyList() else (0 until a.length()).map {
        val o = a.getJSONObject(it)
        Ver(o.optInt("id"), o.optString("key"), o.optString("name"), o.optInt("ver"), o.optString("status"),
            o.optString("note"), o.optLong("at"), o.optBoolean("mine"))
    }

    suspend fun list(): List<Track>? = withContext(Dispatchers.IO) {
        val a = call("list")?.optJSONArray("tracks") ?: return@withContext null
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            Track(it.optString("key"), it.optString("name"), it.optInt("ver"), it.optLong("at"))
        }
    }

    suspend fun pending(): List<Ver>? = withContext(Dispatchers.IO) { call("pending")?.let { vers(it.optJSONArray("vers")) } }

    suspend fun mine(): List<Ver>? = withContext(Dispatchers.IO) { call("mine")?.let { vers(it.optJSONArray("vers")) } }

    /** A circuit's published version and its history. */
    suspend fun track(key: String): Pair<Online?, List<Ver>> = withContext(Dispatchers.IO) {
        val r = call("track") { put("key", key) } ?: return@withContext null to emptyList()
        parseTrack(r) to vers(r.optJSONArray("vers"))
    }

    /** Takes a version back: "" done, else the site's reason; null offline. */
    suspend fun undo(id: Int): String? = withContext(Dispatchers.IO) {
        val r = call("undo") { put("vid", id) } ?: return@withContext null
        if (r.optBoolean("ok")) "" else r.optString("error").ifEmpty { "?" }
    }

    suspend fun republish(id: Int): Boolean = withContext(Dispatchers.IO) {
        call("republish") { put("vid", id) }?.optBoolean("ok") == true
    }
}

/** A developer validates a pending version; false when offline or refused. */
fun checkOnline(v: CircuitShare.Ver): Boolean =
    CircuitShare.call("check") { put("vid", v.id) }?.optBoolean("ok") == true
