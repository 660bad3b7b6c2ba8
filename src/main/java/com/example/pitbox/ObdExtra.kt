/*
 * Describes the extra Mode 01 sensors, decodes their reply bytes and plans how often each one is
 * polled so that they share the link's capacity with the fixed core polling; it also shows a
 * selection card for them. The selected keys live in active and the measured link rate in
 * capacity. pidsOf turns keys into polled PIDs, cost sums their rates, and stretch and schedule
 * lengthen the periods when that sum exceeds allowed. due filters that schedule on each polling
 * cycle. The card reads and writes the same selection through parse, save and active, and shows
 * the effect of stretch and fastRate.
 */
package com.example.pitbox

import androidx.compose.runtime.mutableStateOf
import kotlin.math.max
import kotlin.math.roundToLong
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Дополнительные датчики OBD (Mode 01): описание PID, декодирование ответов
 * и расписание опроса с учётом ёмкости канала.
 */
object ObdExtra {

    /** Цена опроса PID = 1000/период, в PID/с. */
    const val BASE = 6.5          // частота быстрого ядра, PID/с
    const val FAST_MIN = 8.0
    /** Ёмкость канала, PID/с. */
    @Volatile var capacity = 0.0

    /**
     * One selectable sensor: key names it in prefs and frames, pid is what is polled, min, max and
     * dec describe display range and decimals, everyMs is the unstretched period, and decode maps
     * reply bytes to a value or null when bytes are short.
     */
    class M(
        val key: String,
        val pid: String,
        val label: Int,
        val unit: String,
        val min: Float,
        val max: Float,
        val dec: Int,
        val everyMs: Long,
        val decode: (List<Int>) -> Double?,
    )

    /** 2-байтное значение; <2 байт отдаёт null. */
    private fun two(b: List<Int>): Int? = if (b.size >= 2) (b[0] * 256 + b[1]) else null

    /**
     * Worked decode: lambda with bytes [0x80, 0x00] gives 32768*2/65536 = 1.0; gearobd with second
     * byte 0x35 gives 0x35 shr 4 = 3.
     */
    val ALL: List<M> = listOf(
        M("boost", "0B", R.string.l401_boost, "bar", -1f, 2f, 2, 250) { null },
        M("gearobd", "A4", R.string.l401_gear, "", 0f, 8f, 0, 500) { b ->
            // старший полубайт второго байта
            b.getOrNull(1)?.let { it shr 4 }?.toDouble()
        },
        M("lambda", "24", R.string.l401_lambda, "\u03bb", 0.7f, 1.3f, 2, 250) { b ->
            two(b)?.let { it * 2 / 65536.0 }
        },
        M("lambdacmd", "44", R.string.l401_lambdacmd, "\u03bb", 0.7f, 1.3f, 2, 500) { b ->
            two(b)?.let { it * 2 / 65536.0 }
        },
        M("rail", "59", R.string.l401_rail, "bar", 0f, 250f, 0, 500) { b ->
            two(b)?.let { it / 10.0 }
        },
        M("maf", "10", R.string.l401_maf, "g/s", 0f, 400f, 0, 500) { b ->
            two(b)?.let { it / 100.0 }
        },
        M("tqdem", "61", R.string.l401_tqdem, "%", 0f, 100f, 0, 500) { b ->
            b.getOrNull(0)?.let { it - 125.0 }
        },
        M("absload", "43", R.string.l401_absload, "%", 0f, 250f, 0, 1000) { b ->
            two(b)?.let { it * 100 / 255.0 }
        },
        M("fuelrate", "5E", R.string.l401_fuelrate, "L/h", 0f, 80f, 1, 1000) { b ->
            two(b)?.let { it / 20.0 }
        },
        M("exflow", "9E", R.string.l401_exflow, "kg/h", 0f, 1500f, 0, 1000) { b ->
            two(b)?.let { it / 5.0 }
        },
        M("waste", "72", R.string.l401_waste, "%", 0f, 100f, 0, 500) { b ->
            b.getOrNull(2)?.let { it * 100 / 255.0 }
        },
        M("cat", "3C", R.string.l401_cat, "\u00b0", 0f, 1000f, 0, 5_000) { b ->
            two(b)?.let { it / 10.0 - 40.0 }
        },
        M("coolant2", "67", R.string.l401_coolant2, "\u00b0", 0f, 130f, 0, 10_000) { b ->
            b.getOrNull(2)?.let { it - 40.0 }
        },
        M("ecuvolt", "42", R.string.l401_ecuvolt, "V", 10f, 16f, 1, 10_000) { b ->
            two(b)?.let { it / 1000.0 }
        },
        M("fuel", "2F", R.string.l401_fuel, "%", 0f, 100f, 0, 30_000) { b ->
            b.getOrNull(0)?.let { it * 100 / 255.0 }
        },
    )

    /**
     * Order of KEYS follows ALL and is the canonical order used by save and frame.
     */
    val KEYS: List<String> = ALL.map { it.key }
    /** Для записи: все ключи, кроме boost (он считается из map и baro), плюс map и baro. */
    val REC_KEYS: List<String> = KEYS.filter { it != "boost" } + listOf("map", "baro")

    /** Включённые ключи. */
    @Volatile var active: List<String> = emptyList()
    /**
     * Compose state holding PIDs, not keys; the card compares it with m.pid so each listed sensor
     * can be marked.
     */
    val missing = mutableStateOf<Set<String>>(emptySet())

    fun byKey(k: String) = ALL.firstOrNull { it.key == k }

    /** PID и байты ответа → значение; boost сам по PID не декодируется. */
    fun decode(pid: String, bytes: List<Int>): Double? {
        // Baro is not in ALL, so PID 33 is handled here and returns the first byte unscaled.
        if (pid == "33") return bytes.getOrNull(0)?.toDouble()   // baro
        // Entries keyed boost are skipped, so the null lambda of boost is never reached through
        // this path.
        return ALL.firstOrNull { it.pid == pid && it.key != "boost" }?.decode?.invoke(bytes)
    }

    /** Значение ключа; boost = (map − baro) / 100, без baro берётся 101,3. */
    fun value(key: String, get: (String) -> Double?): Double? =
        if (key == "boost") get("map")?.let { m -> (m - (get("baro") ?: 101.3)) / 100.0 } else get(key)

    /** Кадр: только ключи, для которых есть значение. */
    fun frame(get: (String) -> Double?): Map<String, Float> {
        val out = HashMap<String, Float>()
        // Iterating KEYS means boost appears already derived from map and baro, while map and baro
        // themselves never appear in the frame; keys whose value is null are left out rather than
        // stored as gaps.
        for (k in KEYS) value(k, get)?.let { out[k] = it.toFloat() }
        return out
    }

    /**
     * Unknown names and repeats are dropped and the order written is kept; an empty pref string
     * splits to one blank item, which is filtered out, giving an empty list.
     */
    fun parse(s: String): List<String> = s.split(',').map { it.trim() }
        .filter { it in KEYS }.distinct()

    fun load() { active = parse(Prefs.str("obd_extra")) }

    fun save(keys: List<String>) {
        // Reordering through KEYS drops unknown and duplicate keys, so the stored string always
        // follows ALL order regardless of input order.
        active = KEYS.filter { it in keys }
        Prefs.putStr("obd_extra", active.joinToString(","))
    }

    /** Опросные PID ключа: boost = 0B (map) + PID 33 (baro) раз в минуту. */
    fun pidsOf(key: String): List<Elm.Pid> {
        // Unknown keys cost nothing and are never polled.
        val m = byKey(key) ?: return emptyList()
        // For boost the map PID keeps its 250 ms period while baro is polled once a minute, so
        // boost costs 4 + 1/60 PID/s.
        return if (key == "boost")
            listOf(Elm.Pid("0B", "map", m.everyMs), Elm.Pid("33", "baro", 60_000L))
        else listOf(Elm.Pid(m.pid, m.key, m.everyMs))
    }

    /** Цена набора опроса, PID/с. */
    fun cost(keys: List<String>): Double = keys.flatMap { pidsOf(it) }.sumOf { 1000.0 / it.everyMs }

    /** Бюджет на дополнительные PID: ёмкость минус ядро и ещё 16/с,
     * но не меньше 10 % ёмкости. */
    fun allowed(cap: Double): Double = max(0.1 * cap, cap - BASE - 16.0)

    /** Множитель периодов: 1 если влезает, иначе во сколько раз растянуть. */
    fun stretch(cap: Double, keys: List<String>): Double =
        if (cap <= 0.0 || keys.isEmpty()) 1.0 else max(1.0, cost(keys) / allowed(cap))

    /** Частота быстрого опроса, остающаяся после дополнительных PID. */
    fun fastRate(cap: Double, keys: List<String>): Double =
        max(0.0, cap - BASE - minOf(cost(keys), allowed(cap))) / 2.0

    /** Расписание: периоды PID, растянутые на [stretch]. */
    fun schedule(keys: List<String>, cap: Double): List<Elm.Pid> {
        // Worked case: lambda (4/s) plus gearobd and maf (2/s each) cost 8/s; with cap 20, allowed
        // is max(2, -2.5) = 2, so k = 4; with cap 40, allowed is 17.5 and k stays 1.
        val k = stretch(cap, keys)
        // With k = 4 the periods become 1000, 2000 and 2000 ms, which brings the set down to
        // exactly the allowed 2 PID/s.
        return keys.flatMap { pidsOf(it) }.map { it.copy(everyMs = (it.everyMs * k).roundToLong()) }
    }

    /** К запросу в этом цикле: PID включённых ключей, чей период истёк, кроме skip. */
    fun due(last: Map<String, Long>, now: Long, skip: Set<String>): List<Elm.Pid> =
        schedule(active, capacity).filter {
            // A PID never polled falls back to Long.MIN_VALUE/2, which makes it due at once while
            // keeping the subtraction from overflowing for ordinary timestamps; last and skip are
            // both keyed by PID, not by key.
            it.pid !in skip && now - (last[it.pid] ?: (Long.MIN_VALUE / 2)) >= it.everyMs
        }
}

/**
 * Choix des mesures OBD suivies en plus du socle (RPM, accélérateur, couple) : trois paliers,
 * une recherche par libellé et une case par mesure.
 */
@Composable
fun ObdExtraCard() {
    val ctx = LocalContext.current
    // Starts from the stored pref rather than from active, so the card shows the saved choice even
    // before load has run.
    var on by remember { mutableStateOf(ObdExtra.parse(Prefs.str("obd_extra"))) }
    var q by remember { mutableStateOf("") }

    // Enregistre la sélection, relit la liste effectivement active et la journalise.
    fun set(l: List<String>) {
        ObdExtra.save(l)
        // Reading back active, not l, shows the list as save normalized it.
        on = ObdExtra.active
        RunLog.i("obd", "Mesures OBD en plus : " + on.joinToString(",").ifEmpty { "aucune" })
    }

    PCard {
        CardTitle(stringResource(R.string.l401_title))
        HintText(stringResource(R.string.l401_hint))
        // Capacity is a plain field, not Compose state, so a new value shows only when the card
        // recomposes for some other reason.
        val cap = ObdExtra.capacity
        HintText(
            if (cap > 0.0) stringResource(R.string.l401_cap, Math.round(cap).toInt())
            else stringResource(R.string.l401_cap_none)
        )
        // Facteur d'étirement des intervalles quand la sélection dépasse le débit du lien.
        val k = ObdExtra.stretch(cap, on)
        // Reading value here subscribes the card, so it recomposes when the set of missing PIDs
        // changes.
        val gone = ObdExtra.missing.value

        // Ligne d'une mesure toujours suivie : case cochée et non modifiable.
        @Composable
        fun locked(name: String, rate: String) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = true, onCheckedChange = null, enabled = false)
                Column(Modifier.weight(1f)) {
                    Text(name, fontWeight = FontWeight.SemiBold)
                    Text(rate, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Text(
            "1 \u00b7 " + stringResource(R.string.l401_tier_fast),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // With cap 20 and the 8/s example set, fastRate is (20 - 6.5 - 2) / 2 = 5.75, shown as 6
        // per second; without a measured capacity a fixed text is shown instead.
        val fast =
            if (cap > 0.0) stringResource(R.string.l401_rate_fast, "%.0f".format(ObdExtra.fastRate(cap, on)))
            else stringResource(R.string.l401_rate_first)
        locked(stringResource(R.string.hud_c_rpm), fast)
        locked(stringResource(R.string.hud_c_throttle), fast)
        locked(stringResource(R.string.l394_torque), stringResource(R.string.l401_rate_fast, "2"))

        Text(
            "2 \u00b7 " + stringResource(R.string.l401_tier_slow),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        locked(stringResource(R.string.l401_base_mid), stringResource(R.string.l401_rate_slow, 2))
        locked(stringResource(R.string.l401_base_slow), stringResource(R.string.l401_rate_slow, 10))

        Text(
            "3 \u00b7 " + stringResource(R.string.l401_tier_extra),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // The slowed hint appears only when capacity is known and the selection had to be
        // stretched.
        if (cap > 0.0 && k > 1.0) {
            HintText(stringResource(R.string.l401_slowed))
        }
        OutlinedTextField(
            value = q,
            onValueChange = { q = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.l401_search)) },
            singleLine = true,
        )
        // A blank query lists every sensor; otherwise the localized label must contain the trimmed
        // query, ignoring case.
        ObdExtra.ALL
            .filter { q.isBlank() || ctx.getString(it.label).contains(q.trim(), ignoreCase = true) }
            .forEach { m ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Each toggle saves immediately, so the pref, active and the next due call all
                    // follow the checkbox.
                    Checkbox(
                        checked = m.key in on,
                        onCheckedChange = { c -> set(if (c) on + m.key else on - m.key) },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(m.label), fontWeight = FontWeight.SemiBold)
                        // The stretch applies to every listed sensor, checked or not, showing the
                        // rate it would get under the current selection.
                        val every = m.everyMs * k
                        Text(
                            when {
                                // A PID reported missing overrides any rate text.
                                m.pid in gone -> stringResource(R.string.l401_missing)
                                // Example: 250 ms with k 1 shows 4 per second; with k 4 it becomes
                                // 1000 ms, fails this test and shows a 1 s period; 5000 ms shows 5
                                // s.
                                every < 1000.0 ->
                                    stringResource(R.string.l401_rate_fast, "%.0f".format(1000.0 / every))
                                else -> stringResource(R.string.l401_rate_slow, Math.round(every / 1000.0).toInt())
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        // Clearing is offered only when something is selected, and it goes through set so the pref
        // is emptied as well.
        if (on.isNotEmpty()) {
            TextButton(onClick = { set(emptyList()) }) {
                Text(stringResource(R.string.l401_clear))
            }
        }
        HintText(stringResource(R.string.l401_where))
    }
}
