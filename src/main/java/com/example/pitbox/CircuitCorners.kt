/*
 * Keeps numbered corner waypoints for each circuit, turns them into per-lap corner measurements,
 * and provides a Compose section and map editor to create, review and edit them. A set is looked
 * up by circuit key, trying the shared cache first, then the bundled asset reference, then JSON
 * saved in preferences. Saving bumps `tick`, and the section reads `tick`, so it recomposes with
 * the fresh set. `forLap` snaps each waypoint to the nearest lap sample within 50 m and measures
 * speeds around it, while `prepare` builds waypoints by clustering automatically detected corners
 * across several laps.
 */
package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Numbered corner waypoints per circuit: from the community share, the bundled
 * reference, or a locally saved set.
 */
object CircuitCorners {

    /**
     * `n` is the number that `match` uses to pair corners between laps, and that `forLap` copies
     * into each `Corner`. A blank `name` is left out of labels.
     */
    data class Fc(val n: Int, val name: String, val lat: Double, val lon: Double)
    /**
     * `ref`, `source`, `start`, `fracs` and `finish` are filled only by `parseRefs`. `toJson`
     * writes just the list, `validated` and `at`, so these fields are not kept in saved sets.
     */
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

    /**
     * Bumped by `save`. `CircuitCornersSection` reads it so that every save recomposes the
     * section.
     */
    val tick = mutableIntStateOf(0)

    /** Bundled corner reference, loaded once from the assets. */
    private val refs: Map<String, Set> by lazy {
        /**
         * A missing or unreadable asset gives null and then an empty map, so the `ref*` getters
         * return empty results instead of failing.
         */
        val s = runCatching {
            PitBoxApp.instance.assets.open("corners_ref.json")
                .bufferedReader().use { it.readText() }
        }.getOrNull()
        s?.let { parseRefs(it) } ?: emptyMap()
    }

    fun refStart(id: String?): List<Double> =
        id?.let { refs[it]?.start } ?: emptyList()

    fun refFracs(id: String?): FloatArray? =
        id?.let { refs[it]?.fracs }

    fun refFinish(id: String?): List<Double> =
        id?.let { refs[it]?.finish } ?: emptyList()

    /**
     * Uses `circuitId` as it stands when it is not blank. Otherwise it uses the normalized track
     * name, with every run of characters outside a–z and 0–9 turned into one underscore and a `t_`
     * prefix added (a normalized name "le mans" gives `t_le_mans`). It returns null when both are
     * blank or `day` is null.
     */
    fun key(day: TrackDay?): String? = day?.let {
        it.circuitId.ifBlank { null } ?: Search.norm(it.track.trim()).ifBlank { null }
            ?.let { n -> "t_" + n.replace(Regex("[^a-z0-9]+"), "_") }
    }

    /** Corners for a circuit key: community share → bundled reference → saved set. */
    fun get(key: String?): Set? = key?.let {
        // The first non-null source wins, so a shared set hides both the reference and the saved
        // set.
        CircuitShare.set(it)
            ?: refs[it]
            ?: fromJson(Prefs.str("circuit_corners_$it"))
    }

    fun save(key: String, s: Set) {
        // Because `get` checks the shared and reference sets first, a set saved here is returned
        // only when neither of those exists for the key.
        Prefs.putShared("circuit_corners_$key", toJson(s))
        tick.intValue++
    }

    /**
     * Format: `v` = `validated`, `at` = timestamp, `c` = an array of {`n`, `name`, `lat`, `lon`}.
     */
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
                // A missing `lat` or `lon` throws, and the whole parse then yields null. A missing
                // `n` becomes 0 and a missing `name` becomes "".
                Fc(w.optInt("n"), w.optString("name"), w.getDouble("lat"), w.getDouble("lon"))
            }
            // A set read back this way is always a non-reference set with empty extras. The
            // `takeIf` below treats an empty corner list as no set at all.
            Set(list, o.optBoolean("v"), o.optLong("at"))
        }.getOrNull()?.takeIf { s -> s.list.isNotEmpty() }

    /** Nearest polyline point index to (lat,lon), null if not within [NEAR_M]. */
    fun nearest(tr: LapTrace, ll: (Int) -> Pair<Double, Double>, lat: Double, lon: Double): Int? {
        // Linear scan over every sample using `RaceBox.meters`. `best` stays -1 only for an empty
        // trace.
        var best = -1; var bd = Double.MAX_VALUE
        for (j in 0 until tr.size) {
            val (la, lo) = ll(j)
            val d = RaceBox.meters(la, lo, lat, lon)
            if (d < bd) { bd = d; best = j }
        }
        // The limit is inclusive, so a waypoint exactly 50 m from the line still matches.
        return if (best >= 0 && bd <= NEAR_M) best else null
    }

    const val NEAR_M = 50.0

    /** Numbered corners for one lap: minimum speed within ±40 m of each waypoint;
     *  braking point = first sample with g_long below -0.25 after the top speed
     *  since the previous corner. */
    fun forLap(tr: LapTrace, ll: (Int) -> Pair<Double, Double>, set: Set): List<Corner> {
        // Too-short laps give no corners, and `lapCorners` then falls back to automatic detection.
        if (tr.size < 50) return emptyList()
        val v = Corners.smooth(tr.kmh)
        val g = Corners.smooth(tr.gLong, 6)
        // Waypoints more than `NEAR_M` from this lap are dropped. The rest are ordered by where
        // the lap passes them, not by their number, so `i` below is the pass order.
        val hits = set.list.mapNotNull { w -> nearest(tr, ll, w.lat, w.lon)?.let { w to it } }
            .sortedBy { it.second }
        return hits.mapIndexed { i, (w, idx) ->
            val apex = tr.dist[idx]
            // Searches ±40 m around the waypoint, clamped to the lap, for the slowest smoothed
            // sample. For example, an apex at 1200 m gives a window of 1160–1240 m.
            val aIdx = tr.indexAt((apex - 40f).coerceAtLeast(0f))
            val aIdx2 = tr.indexAt((apex + 40f).coerceAtMost(tr.length))
            val api = (aIdx..aIdx2).minBy { v[it] }
            // The braking search starts at the fastest sample between the previous waypoint (or
            // the lap start) and this one. It takes the first sample from there whose smoothed
            // `g_long` is below -0.25. If none is found, the braking point stays at that fastest
            // sample.
            val prev = if (i > 0) hits[i - 1].second else 0
            val box0 = (prev..idx).maxBy { v[it] }
            var box = box0
            for (k in box0..idx) if (g[k] < -0.25f) { box = k; break }
            var gl = 0f
            // Peak absolute lateral g, read from the raw `gLat` values, from the braking point to
            // 50 m past the apex.
            for (k in box..tr.indexAt(apex + 50f)) gl = maxOf(gl, kotlin.math.abs(tr.gLat[k]))
            // Passes the apex distance, the braking-point distance, the top speed before braking,
            // the minimum speed, the speed 100 m after the apex, the peak lateral g, and the
            // waypoint's number and name.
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
        // Each detected corner becomes (fraction of its lap, sample index, that lap's position
        // lookup). All laps are pooled and sorted by fraction, so matching corners from different
        // laps end up next to each other.
        val all = laps.flatMap { (tr, ll) ->
            Corners.find(tr).map { c -> Triple(c.apex / tr.length, tr.indexAt(c.apex), ll) }
        }.sortedBy { it.first }
        // A gap of 3% of the lap or more starts a new cluster.
        val groups = buildList<MutableList<Triple<Float, Int, (Int) -> Pair<Double, Double>>>> {
            // Each corner is compared with the last member of the current group, so groups can
            // chain: 0.10, 0.12 and 0.14 form one cluster even though they span 4%.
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
            // An empty result, from a short lap or no waypoint within 50 m, falls back to
            // `Corners.find`.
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
        // Any malformed entry, such as a missing `id`, `corners`, `n`, `lat` or `lon`, empties the
        // whole reference through `getOrElse`. With duplicate ids, the last one is kept.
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
            // `start` and `finish` are kept only when they hold exactly four numbers, otherwise
            // they are empty. `fracs` is kept at any length.
            val start = o.optJSONArray("start")
                ?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } }
                ?.takeIf { it.size == 4 } ?: emptyList()
            val fracs = o.optJSONArray("fracs")
                ?.let { arr -> FloatArray(arr.length()) { arr.getDouble(it).toFloat() } }
            val finish = o.optJSONArray("finish")
                ?.let { arr -> (0 until arr.length()).map { arr.getDouble(it) } }
                ?.takeIf { it.size == 4 } ?: emptyList()
            // Reference sets are marked validated, with `at` set to 0 and `ref` set to true.
            id to Set(list, true, 0L, ref = true, source = src, start = start,
                fracs = fracs, finish = finish)
        }
    }.getOrElse { emptyMap() }
}

/** Éditeur carte des coins du circuit. */
@Composable
fun CircuitCornersSection(s: TrackSession, t: Telemetry, a: LapTrace, traces: Map<Int, LapTrace>) {
    val day = Repo.day(s.dayId)
    val key = CircuitCorners.key(day) ?: return
    // This read subscribes the composable to `tick`, so after any `save` the `get` below returns
    // the new set.
    CircuitCorners.tick.intValue          // relit après chaque modification
    val set = CircuitCorners.get(key)
    var open by remember { mutableStateOf(false) }
    // Builds, for a lap, a lookup from lap sample index to telemetry lat/lon, clamped to the
    // telemetry bounds. It is remembered per telemetry.
    val lapLatLon = remember(t) {
        { tr: LapTrace -> { j: Int ->
            val i = (tr.first + j).coerceIn(0, t.size - 1)
            t.lat[i] to t.lon[i] } }
    }
    // Uses the traces whose keys fall in 1..999, or lap `a` alone when there are none.
    val own = traces.filter { it.key in 1 until 1000 }.values.toList().ifEmpty { listOf(a) }
    // Synchronise avec la version partagée, puis amorce la suggestion
    // locale tant qu'aucun jeu n'existe (jamais d'écrasement).
    LaunchedEffect(key) {
        // Hands `CircuitShare.sync` the track name, the full path of lap `a`, and the finish line
        // from `CircuitLine` (or the session's own when that is empty). The trailing lambda
        // returns the prepared waypoints.
        CircuitShare.sync(key, day?.track ?: "",
            (0 until a.size).map { lapLatLon(a)(it) },
            CircuitLine.get(day?.circuitId ?: "").ifEmpty { s.finishLine }) {
            val prep = CircuitCorners.prepare(own.map { it to lapLatLon(it) })
            // Re-checking `get` means an existing shared, reference or saved set is never replaced
            // by the suggestion.
            if (prep.isNotEmpty() && CircuitCorners.get(key) == null)
                CircuitCorners.save(key, CircuitCorners.Set(prep, false, System.currentTimeMillis()))
            prep
        }
    }
    // Branches on where the set came from: none, online share, bundled reference, unvalidated
    // local, or validated local.
    if (set == null) {
        HintText(stringResource(R.string.cc_none))
        val defaults = stringResource(R.string.cc_prepare)
        PSecondaryButton(defaults, {
            val laps = traces.filter { it.key in 1 until 1000 }.values.toList().ifEmpty { listOf(a) }
            val prep = CircuitCorners.prepare(laps.map { it to lapLatLon(it) })
            // When no corners are detected, nothing is saved and the editor stays closed.
            if (prep.isNotEmpty()) {
                CircuitCorners.save(key, CircuitCorners.Set(prep, false, System.currentTimeMillis()))
                open = true
            }
        }, Modifier.fillMaxWidth())
    } else if (set.source == "online") {
        // Jeu partagé en ligne : les modifications validées sont proposées au serveur.
        HintText(stringResource(R.string.cs_shared_hint))
        TextButton(onClick = { open = true }) { Text(stringResource(R.string.cc_title)) }
    } else if (set.ref) {
        // Référence du circuit : ouverte en lecture seule.
        HintText(stringResource(R.string.cc_ref))
        TextButton(onClick = { open = true }) { Text(stringResource(R.string.cc_title)) }
    } else if (!set.validated) {
        GommeMsg(stringResource(R.string.cc_check), Mood.CALM)
        val edit = stringResource(R.string.cc_edit)
        PSecondaryButton(edit, { open = true }, Modifier.fillMaxWidth())
    } else {
        TextButton(onClick = { open = true }) { Text(stringResource(R.string.cc_title)) }
    }
    // Reference sets open read-only unless their `source` is "online".
    if (open && set != null) {
        val ll = lapLatLon(a)
        CircuitCornersEditor(key, set, t, a, ll,
            readOnly = set.ref && set.source != "online") { open = false }
    }
}

@Composable
private fun CircuitCornersEditor(key: String, start: CircuitCorners.Set, t: Telemetry,
                                 a: LapTrace, ll: (Int) -> Pair<Double, Double>,
                                 readOnly: Boolean = false, onClose: () -> Unit) {
    // The editor works on a copy sorted by number. `sel` holds the selected waypoint's number, and
    // nothing is written until `save`.
    val list = remember { mutableStateOf(start.list.sortedBy { it.n }) }
    val sel = remember { mutableStateOf<Int?>(null) }
    // Dernier point tapé sur la carte : curseur de repli et position d'ajout.
    val last = remember { mutableStateOf<Int?>(null) }
    // Gives the telemetry index (`a.first` plus the lap sample) of a waypoint's nearest point on
    // lap `a`. Waypoints more than 50 m away get no index and therefore no map label.
    fun idx(f: CircuitCorners.Fc) = CircuitCorners.nearest(a, ll, f.lat, f.lon)?.let { a.first + it }
    val labels = list.value.mapNotNull { f -> idx(f)?.let { it to "${f.n}${if (f.name.isBlank()) "" else " ${f.name}"}" } }
    val ctx = LocalContext.current
    val online = start.source == "online"
    /** Sauve : jeu local = enregistré tel quel ;
     *  jeu en ligne = proposé au serveur seulement si validé et si la liste a changé. */
    fun save(validated: Boolean) {
        // Local sets are stored as edited, with the given `validated` flag and a new timestamp.
        // The OK button passes true, and closing keeps the current flag.
        if (!online) {
            CircuitCorners.save(key, CircuitCorners.Set(list.value, validated, System.currentTimeMillis()))
            return
        }
        // Data-class list equality compares number, name and position in order, so an unchanged
        // list sends nothing.
        if (validated && list.value != start.list) {
            // Without a cached share entry for the key, nothing is proposed.
            val cached = CircuitShare.cached(key) ?: return
            val sent = list.value
            val app: Context = ctx.applicationContext
            // Runs in the app scope on IO, capturing the list and the application context rather
            // than the composable, so the proposal continues after the dialog closes.
            PitBoxApp.scope.launch(Dispatchers.IO) {
                val path = CircuitShare.decimate((0 until a.size).map { ll(it) })
                // The edited list is renumbered by `CircuitShare` against the decimated path of
                // lap `a` and the cached `start` and `dir` before it is proposed.
                val listNow = CircuitShare.renumber(sent, path, cached.start, cached.dir)
                val res = CircuitShare.propose(key, cached.skey, cached.ver, listNow,
                    cached.start, cached.dir, emptyList())
                // The toast must be shown on the main thread. Any result other than the three
                // known ones shows the failure message.
                withContext(Dispatchers.Main) {
                    val localized = AppLocale.wrap(app)
                    Toast.makeText(app, when (res) {
                        "published" -> localized.getString(R.string.cs_sent_published)
                        "vote" -> localized.getString(R.string.cs_sent_vote)
                        "pending" -> localized.getString(R.string.cs_sent_pending)
                        else -> localized.getString(R.string.cs_sent_fail)
                    }, Toast.LENGTH_LONG).show()
                }
            }
            // Jeu local inchangé.
        }
    }
    // Read-only mode shows the labels with no cursor and no tap handling, and adds a source line
    // only when `source` is set.
    if (readOnly) {
        FullMapDialog(t, a.lap, null, emptyList(), labels,
            title = stringResource(R.string.cc_title),
            hint = stringResource(R.string.cc_ref_hint) +
                if (start.source.isBlank()) "" else
                    "\n" + stringResource(R.string.cc_ref_src, start.source),
            onMapTap = null,
            onClose = onClose)
        return
    }
    // The cursor is the selected waypoint's point when it lies near the lap, otherwise the last
    // tapped point.
    FullMapDialog(
        t, a.lap,
        sel.value?.let { n ->
            list.value.firstOrNull { it.n == n }?.let { idx(it) } ?: last.value
        } ?: last.value,
        emptyList(),
        labels,
        title = stringResource(R.string.cc_title),
        hint = stringResource(R.string.cc_hint),
        onMapTap = { i ->
            last.value = i
            sel.value?.let { n ->
                list.value = list.value.map { if (it.n == n)
                    // The tap index is a telemetry index, so the selected waypoint moves to that
                    // telemetry sample's position.
                    it.copy(lat = t.lat[i], lon = t.lon[i]) else it }
            }
        },
        onClose = { if (!online) save(start.validated); onClose() },
        content = {
            // --- liste des coins (tap = sélection / déplacement) ---
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip selects it, and tapping it again clears the selection.
                list.value.forEach { f ->
                    FilterChip(selected = sel.value == f.n,
                        onClick = { sel.value = if (sel.value == f.n) null else f.n },
                        label = { Text("${f.n}${if (f.name.isBlank()) "" else " · ${f.name}"}") })
                }
            }
            val cur = list.value.find { it.n == sel.value }
            if (cur != null) {
                // Renames the selected waypoint in the working list only.
                OutlinedTextField(cur.name, { v -> list.value = list.value.map { f ->
                    if (f.n == cur.n) f.copy(name = v) else f } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cc_name)) },
                    singleLine = true)
                // Deleting does not renumber, so a gap in the numbers stays until Renumber is
                // used.
                TextButton(onClick = {
                    list.value = list.value.filter { it.n != cur.n }; sel.value = null
                }) { Text(stringResource(R.string.cc_delete)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Adding is offered only after a map tap. The new waypoint gets max+1 and then the
                // whole list is renumbered 1..n in driving order along lap `a`, with waypoints
                // more than 50 m away placed last.
                last.value?.let { i ->
                    TextButton(onClick = {
                        val nb = (list.value.maxOfOrNull { it.n } ?: 0) + 1
                        list.value = CircuitCorners.renumber(
                            list.value + CircuitCorners.Fc(nb, "", t.lat[i], t.lon[i]), a, ll)
                        sel.value = null
                    }) { Text(stringResource(R.string.cc_add)) }
                }
                // Renumbering also clears the selection, since the selected number may now point
                // to a different waypoint.
                TextButton(onClick = {
                    list.value = CircuitCorners.renumber(list.value, a, ll); sel.value = null
                }) { Text(stringResource(R.string.cc_renum)) }
            }
            PButton(stringResource(R.string.cc_ok), { save(true); onClose() }, Modifier.fillMaxWidth())
        })
}
