package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbered corner waypoints per circuit: from the community share, the bundled
 * reference, or a locally saved set.
 */
object CircuitCorners {

    data class Fc(val n: Int, val name: String, val lat: Double, val lon: Double)
    class Set(
        val list: List<Fc>,
        val validated: Boolean,
        val at: Long,
        val ref: Boolean = false,   // from the bundled reference
        val source: String = "",
        val start: List<Double> = emptyList(),  // start line from the reference (4 values)
        val fracs: FloatArray? = null,          // track-fraction anchors from the reference
        val finish: List<Double> = emptyList()  // finish line from the reference (4 values)
    )

    val tick = mutableIntStateOf(0)

    /** Bundled corner reference, loaded once from the assets. */
    private val refs: Map<String, Set> by lazy {
        val s = runCatching {
            PitBoxApp.instance.assets.open("corners_ref.json")
                .bufferedReader().readText()
        }.getOrNull()
        s?.let { parseRefs(it) } ?: emptyMap()
    }

    fun refStart(id: String?): List<Double> =
        id?.let { refs[it]?.start } ?: emptyList()

    fun refFracs(id: String?): FloatArray? =
        id?.let { refs[it]?.fracs }

    fun refFinish(id: String?): List<Double> =
        id?.let { refs[it]?.finish } ?: emptyList()

    fun key(day: TrackDay?): String? = day?.let {
        // A normalized name "x y" becomes "t_x_y".
        it.circuitId.ifBlank { null } ?: Search.norm(it.track.trim()).ifBlank { null }
            ?.let { n -> "t_" + n.replace(Regex("[^a-z0-9]+"), "_") }
    }

    /** Corners for a circuit key: community share → bundled reference → saved set. */
    fun get(key: String?): Set? = key?.let {
        // A locally saved set is used only when neither the share nor the reference has the key.
        CircuitShare.set(it)
            ?: refs[it]
            ?: fromJson(Prefs.str("circuit_corners_$it"))
    }

    fun save(key: String, s: Set) {
        Prefs.putShared("circuit_corners_$key", toJson(s))
        // Bumping this Compose state makes readers of tick recompose after a save.
        tick.intValue++
    }

    fun toJson(s: Set): String = JSONObject().put("v", s.validated).put("at", s.at)
        .put("c", JSONArray().also { a ->
            s.list.forEach { a.put(JSONObject().put("n", it.n).put("name", it.name).put("lat", it.lat).put("lon", it.lon)) }
        }).toString()

    fun fromJson(t: String): Set? =
        runCatching {
            val o = JSONObject(t)
            val a = o.getJSONArray("c")
            val list = (0 until a.length()).map { i ->
                val w = a.getJSONObject(i)
                Fc(w.optInt("n"), w.optString("name"), w.getDouble("lat"), w.getDouble("lon"))
            }
            // Only the corners, v and at are stored, so reference fields come back empty and ref
            // false.
            Set(list, o.optBoolean("v"), o.optLong("at"))
        }.getOrNull()?.takeIf { s -> s.list.isNotEmpty() }

    /** Nearest polyline point index to (lat,lon), null if not within [NEAR_M]. */
    fun nearest(tr: LapTrace, ll: (Int) -> Pair<Double, Double>, lat: Double, lon: Double): Int? {
        var best = -1; var bd = Double.MAX_VALUE
        for (j in 0 until tr.size) {
            val (la, lo) = ll(j)
            val d = RaceBox.meters(la, lo, lat, lon)
            if (d < bd) { bd = d; best = j }
        }
        // Null for an empty trace (best stays -1) or when the closest sample is over 50 m away.
        return if (best >= 0 && bd <= NEAR_M) best else null
    }

    const val NEAR_M = 50.0

    /** Numbered corners for one lap: minimum speed within ±40 m of each waypoint;
     *  braking point = first sample with g_long below -0.25 after the top speed
     *  since the previous corner. */
    fun forLap(tr: LapTrace, ll: (Int) -> Pair<Double, Double>, set: Set): List<Corner> {
        if (tr.size < 50) return emptyList()
        val v = Corners.smooth(tr.kmh)
        val g = Corners.smooth(tr.gLong, 6)
        // Waypoints farther than NEAR_M from the lap are dropped. Sorting by sample index numbers
        // corners in driving order, not by waypoint n.
        val hits = set.list.mapNotNull { w -> nearest(tr, ll, w.lat, w.lon)?.let { w to it } }
            .sortedBy { it.second }
        return hits.mapIndexed { i, (w, idx) ->
            val apex = tr.dist[idx]
            val aIdx = tr.indexAt((apex - 40f).coerceAtLeast(0f))
            val aIdx2 = tr.indexAt((apex + 40f).coerceAtMost(tr.length))
            val api = (aIdx..aIdx2).minBy { v[it] }
            // Braking is searched from the previous hit, or from the lap start for the first
            // corner.
            val prev = if (i > 0) hits[i - 1].second else 0
            val box0 = (prev..idx).maxBy { v[it] }
            var box = box0
            // If g_long never drops below -0.25, the braking point stays at the top-speed sample.
            for (k in box0..idx) if (g[k] < -0.25f) { box = k; break }
            var gl = 0f
            // Peak absolute lateral g from the braking point to 50 m past the apex.
            for (k in box..tr.indexAt(apex + 50f)) gl = maxOf(gl, kotlin.math.abs(tr.gLat[k]))
            Corner(apex, tr.dist[box], v[box0], v[api], tr.at(v, apex + 100f), gl, w.n, w.name)
        }
    }

    /**
     * Builds waypoints from several laps: finds the corners of each lap with
     * [Corners.find] (positions only), clusters them by lap fraction, keeps the
     * clusters present on at least half of the laps and places a waypoint at each
     * cluster's median. Numbered in track order.
     */
    fun prepare(laps: List<Pair<LapTrace, (Int) -> Pair<Double, Double>>>): List<Fc> {
        val all = laps.flatMap { (tr, ll) ->
            Corners.find(tr).map { c -> Triple(c.apex / tr.length, tr.indexAt(c.apex), ll) }
        }.sortedBy { it.first }
        // A gap of 3% of the lap or more starts a new cluster.
        val groups = buildList {
            // Each fraction is compared with the last member of the open cluster, so a chain of
            // gaps under 3% can make one cluster wider than 3%. Fractions are not wrapped, so
            // corners near 0 and near 1 stay in separate clusters.
            for (t in all) if (lastOrNull()?.let { t.first - it.last().first < 0.03f } == true) last().add(t) else add(mutableListOf(t))
        }
        // Keep clusters seen on at least half of the laps.
        val need = (laps.size + 1) / 2
        val centres = groups.filter { it.size >= need }
        return centres.mapIndexed { i, g ->
            val s = g.sortedBy { it.first }[g.size / 2]
            val (la, lo) = s.third(s.second)
            Fc(i + 1, "", la, lo)
        }
    }

    /** Order a path along a lap and number it in driving order
     *  (waypoints far from the line go last). */
    fun renumber(list: List<Fc>, tr: LapTrace, ll: (Int) -> Pair<Double, Double>): List<Fc> =
        list.sortedBy { nearest(tr, ll, it.lat, it.lon) ?: Int.MAX_VALUE }
            .mapIndexed { i, w -> w.copy(n = i + 1) }
    /** Lat/lon of lap sample j, read from the session telemetry. */
    fun ll(t: Telemetry, tr: LapTrace): (Int) -> Pair<Double, Double> = { j ->
        val i = (tr.first + j).coerceIn(0, t.size - 1)
        t.lat[i] to t.lon[i]
    }

    /** Corners of a lap from the waypoint set, else detected automatically. */
    fun lapCorners(tr: LapTrace, t: Telemetry, set: Set?): List<Corner> {
        if (set != null) {
            val cs = forLap(tr, ll(t, tr), set)
            if (cs.isNotEmpty()) return cs
        }
        return Corners.find(tr)
    }

    /** Lap-to-lap corner matching: by waypoint number when numbered,
     *  otherwise [Corners.match]. */
    fun match(c: Corner, a: LapTrace, others: List<Corner>, b: LapTrace): Corner? =
        if (c.num > 0) others.firstOrNull { it.num == c.num }
        else Corners.match(c, a, others, b)

    /** Parses the corner reference: an array of circuits keyed by "id". */
    fun parseRefs(json: String): Map<String, Set> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).associate { k ->
            val o = a.getJSONObject(k)
            val ca = o.getJSONArray("corners")
            val id = o.getString("id")
            val list = (0 until ca.length()).map { i ->
                val w = ca.getJSONObject(i)
                Fc(w.getInt("n"), w.optString("name"), w.getDouble("lat"), w.getDouble("lon"))
            }
            val src = o.optString("source")
            val start = o.optJSONArray("start")
                ?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } }
                ?.takeIf { it.size == 4 } ?: emptyList()
            val fracs = o.optJSONArray("fracs")
                ?.let { arr -> FloatArray(arr.length()) { arr.getDouble(it).toFloat() } }
            val finish = o.optJSONArray("finish")
                ?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } }
                ?.takeIf { it.size == 4 } ?: emptyList()
            id to Set(list, true, 0L, ref = true, source = src, start = start,
                fracs = fracs, finish = finish)
        }
    }.getOrElse { emptyMap() }
}
