package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The acceleration goals tracked for a live run.
 *
 * A [Goal] is either a `t` (kph band) or a `d` (metres) target plus the size to record at,
 * persisted as `kind:a:b:WxH|...` (a is the rolling window's lower kph for kph goals,
 * 0 otherwise).
 */
object PerfGoals {
    data class Goal(val kind: String, val a: Float, val b: Float, val w: Int = 1, val h: Int = 1) {
        val label: String get() = if (kind == "d") "${b.toInt()}m" else "${a.toInt()}-${b.toInt()}km/h"
        val size: String get() = "${w}x$h"
    }

    /** The size choices a goal can be recorded at. */
    val SIZES = listOf("1x1", "1x2", "1x3")

    /** Defaults: 0-100 km/h, 0-160 km/h, 400 m and 1 km. */
    val DEFAULT = listOf(
        Goal("t", 0f, 100f),
        Goal("t", 0f, 160f),
        Goal("d", 0f, 400f),
        Goal("d", 0f, 1000f)
    )

    /**
     * Whether [g] is usable. Its size must be one of [SIZES]; a `d` goal must start at 0
     * and lie within 10m-5km; a `t` (kph-band) goal needs a non-negative low end below a
     * high end of at most 400 km/h. Anything else is dropped.
     */
    fun valid(g: Goal): Boolean {
        if (g.size !in SIZES) return false
        return when (g.kind) {
            "d" -> g.a == 0f && g.b >= 10f && g.b <= 5000f
            "t" -> g.a >= 0f && g.b > g.a && g.b <= 400f
            else -> false
        }
    }

    fun toText(list: List<Goal>) = list.joinToString("|") { "${it.kind}:${it.a.toInt()}:${it.b.toInt()}:${it.size}" }

    fun parse(s: String): List<Goal> {
        val parsed = s.split('|').mapNotNull {
            val p = it.split(':')
            val g = if (p.size == 4) {
                val d = p[3].split('x').mapNotNull { n -> n.toIntOrNull() }
                if (d.size == 2) p[1].toFloatOrNull()?.let { a ->
                    p[2].toFloatOrNull()?.let { b -> Goal(p[0], a, b, d[0], d[1]) }
                } else null
            } else null
            g?.takeIf { g -> valid(g) }
        }.distinctBy { Triple(it.kind, it.a, it.b) }.take(MAX)   // one entry per kind and range, whatever its size
        return parsed.ifEmpty { DEFAULT }
    }

    /** Goals beyond this are dropped. */
    const val MAX = 8

    /** Advance [g] to the next of [SIZES], wrapping round after the last. */
    fun nextSize(g: Goal): Goal {
        val i = (SIZES.indexOf(g.size) + 1) % SIZES.size
        val (w, h) = SIZES[i].split('x').let { it[0].toInt() to it[1].toInt() }
        return g.copy(w = w, h = h)
    }

    @Volatile var active = DEFAULT
    fun load() { active = parse(Prefs.str("perf_goals")) }
    /** Persist [list] and make it the active set; an empty list activates [DEFAULT]. */
    fun save(list: List<Goal>) { Prefs.putStr("perf_goals", toText(list)); active = if (list.isEmpty()) DEFAULT else list }

    /** The farthest `d` target in [list], at least 1km. */
    fun maxDist(list: List<Goal>) = maxOf(1000f, list.filter { it.kind == "d" }.maxOfOrNull { it.b } ?: 0f)

    /** Progress toward [g]: done is full, else distance/b for a `d` goal and speed
     *  within the band for a `t` goal. */
    fun fill(g: Goal, hit: Boolean, kmh: Float, dist: Float) =
        if (hit) 1f else if (g.kind == "d") (dist / g.b).coerceIn(0f, 1f)
        else ((kmh - g.a) / (g.b - g.a)).coerceIn(0f, 1f)

    /** A completed goal: the time [ms] it took and the speed [kmh] when it was reached. */
    data class Hit(val ms: Long, val kmh: Float)

    /**
     * Advance a live run by one sample. A `d` goal fires when [dist] reaches the target; a
     * `t` goal when speed reaches the band top, timed from the start or from when the band
     * bottom was first crossed (for a rolling window).
     */
    fun advance(goals: List<Goal>, hits: Map<Int, Hit>, from: Map<Int, Long>,
                e: Long, kmh: Float, dist: Float): Pair<Map<Int, Hit>, Map<Int, Long>> {
        var h = hits
        var f = from
        goals.forEachIndexed { i, g ->
            if (i !in h) when (g.kind) {
                "d" -> if (dist >= g.b) h = h + (i to Hit(e, kmh))
                else -> {
                    val t0 = if (g.a <= 0f) 0L else f[i] ?: if (kmh >= g.a) e.also { f = f + (i to e) } else return@forEachIndexed
                    if (kmh >= g.b) h = h + (i to Hit(e - t0, kmh))
                }
            }
        }
        return h to f
    }

    /**
     * A live rolling-window run: the goals hit so far, the start-times ([Roll.from], in
     * fractional ms from linear interpolation between samples) a rolling-band timer is
     * still timing from, and the last sample's time and speed.
     */
    data class Roll(val hits: Map<Int, Hit> = emptyMap(), val from: Map<Int, Double> = emptyMap(),
                    val t: Long = -1L, val kmh: Float = 0f)

    fun rolling(g: Goal) = g.kind == "t" && g.a > 0f

    /**
     * Advance the rolling-band goals (`t` bands starting above 0) by one sample. Each is timed
     * between the interpolated crossings of its low and high speeds; dropping below the low
     * speed cancels the timing. The first sample, or one not after the last, only records
     * its time and speed.
     */
    fun roll(goals: List<Goal>, r: Roll, t: Long, kmh: Float): Roll {
        if (r.t < 0 || t <= r.t) return r.copy(t = t, kmh = kmh)
        // When the feed crossed [v] between the last sample [r] and ([t], [kmh]), in ms.
        fun cross(v: Float): Double =
            r.t + ((v - r.kmh) / (kmh - r.kmh)).toDouble() * (t - r.t)
        var (h, f) = r.hits to r.from
        goals.forEachIndexed { i, g ->
            if (!rolling(g)) return@forEachIndexed
            if (kmh < g.a) { if (i in f) f = f - i; return@forEachIndexed }
            if (r.kmh < g.a) f = f + (i to cross(g.a))        // the low-speed start crossing
            val s = f[i] ?: return@forEachIndexed
            if (kmh >= g.b && r.kmh < g.b) {
                h = h + (i to Hit(Math.round(cross(g.b) - s), kmh))
                f = f - i
            }
        }
        return Roll(h, f, t, kmh)
    }

    /** Fill row for a rolling goal: the rise while its window is open, 1 once hit, else 0. */
    fun rollFill(g: Goal, r: Roll, i: Int) = when {
        i in r.from -> ((r.kmh - g.a) / (g.b - g.a)).coerceIn(0f, 1f)
        i in r.hits -> 1f
        else -> 0f
    }
}

/**
 * Éditeur des mesures du chrono perf : ajouter (tant qu'il y en a moins de 8), retirer ou
 * redimensionner des mesures, et revenir aux mesures par défaut.
 */
@Composable
fun PerfGoalsEditor() {
    var goals by remember { mutableStateOf(PerfGoals.parse(Prefs.str("perf_goals"))) }
    fun save(l: List<PerfGoals.Goal>) {
        // Saving an empty list stores the defaults instead, so removing the last goal restores
        // them.
        goals = if (l.isEmpty()) PerfGoals.DEFAULT else l
        PerfGoals.save(goals)
        RunLog.i("perf", "Mesures du chrono perf : ${PerfGoals.toText(goals)}")
    }

    Text(stringResource(R.string.l399_title), fontWeight = FontWeight.SemiBold)
    goals.forEachIndexed { i, g ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(g.label + if (g.kind == "s") " km/h" else "", Modifier.weight(1f))
            // Tapping the size replaces goal i with PerfGoals.nextSize(g).
            TextButton(onClick = {
                save(goals.toMutableList().apply { this[i] = PerfGoals.nextSize(g) })
            }) { Text(g.size.replace('x', '×')) }
            TextButton(onClick = { save(goals.filterIndexed { j, _ -> j != i }) }) { Text("✕") }
        }
    }
    // At 8 goals the add rows leave composition, and the draft fields remembered inside are
    // forgotten.
    if (goals.size < 8) {
        var from by remember { mutableStateOf("0") }
        var to by remember { mutableStateOf("") }
        var dist by remember { mutableStateOf("") }
        // Text that does not parse becomes -1f, and the "+" buttons stay disabled unless
        // PerfGoals.valid accepts the goal.
        val speed = PerfGoals.Goal("t", from.toFloatOrNull() ?: -1f, to.toFloatOrNull() ?: -1f)
        // A distance goal always starts at 0; only its end comes from the field.
        val distGoal = PerfGoals.Goal("d", 0f, dist.toFloatOrNull() ?: -1f)
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NumField(from, { from = it }, stringResource(R.string.l399_from), Modifier.weight(1f))
            NumField(to, { to = it }, stringResource(R.string.l399_to), Modifier.weight(1f).padding(start = 8.dp))
            // Adding keeps "from" and clears only "to"; the button is off while a speed goal with
            // the same bounds exists.
            TextButton(
                onClick = { save(goals + speed); to = "" },
                enabled = PerfGoals.valid(speed) &&
                    goals.none { it.kind == "t" && it.a == speed.a && it.b == speed.b }
            ) { Text("+") }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NumField(dist, { dist = it }, stringResource(R.string.l399_dist), Modifier.weight(1f))
            TextButton(
                onClick = { save(goals + distGoal); dist = "" },
                enabled = PerfGoals.valid(distGoal) && goals.none { it.kind == "d" && it.b == distGoal.b }
            ) { Text("+") }
        }
    }
    if (goals != PerfGoals.DEFAULT)
        TextButton(onClick = { save(PerfGoals.DEFAULT) }) {
            Text(stringResource(R.string.l399_reset))
        }
    HintText(stringResource(R.string.l399_hint))
}
