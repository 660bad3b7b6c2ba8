/*
 * Turns tyre pressures, pyrometer readings, lap times, weather and day data into rule-based
 * advice, and shows that advice in Compose cards. The Advice object holds fixed car profiles with
 * target windows, a symptom catalogue and per-circuit notes. forSession and forDay check the
 * measurements against those windows and fixed thresholds, and emit localized Tips graded by
 * level. AdviceCard colours each tip by its level and folds the list away when Advice.inBack is
 * true. SymptomsCard shows a chosen symptom's text, plus a fix specific to the car's profile when
 * one exists.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs

object Advice {
    /**
     * Wraps the context through AppLocale on every call; with no arguments it calls getString(id)
     * and skips format substitution.
     */
    private fun localize(ctx: Context, id: Int, vararg a: Any): String =
        if (a.isEmpty()) AppLocale.wrap(ctx).getString(id)
        else AppLocale.wrap(ctx).getString(id, *a)

    /**
     * Converts the value through Units.pressureToUi; the unit label is psi only when
     * Prefs.pressureUnit is exactly "psi", and bar for any other value.
     */
    private fun bar(ctx: Context, v: Double): String =
        "${Units.pressureToUi(v)} " + localize(ctx, if (Prefs.pressureUnit == "psi") R.string.unit_psi else R.string.unit_bar)

    /**
     * For temperature differences, so Units.tempDeltaToUi applies no offset, unlike degAbs below.
     */
    private fun deg(ctx: Context, v: Double): String = "${Units.tempDeltaToUi(v)} " + tempUnit(ctx)

    // Absolute temperature, with the 32 °F offset.
    private fun degAbs(ctx: Context, v: Double): String = "${Units.tempToUi(v)} " + tempUnit(ctx)

    /**
     * Fahrenheit only when Prefs.tempUnit is exactly "F", and Celsius otherwise.
     */
    private fun tempUnit(ctx: Context): String =
        localize(ctx, if (Prefs.tempUnit == "F") R.string.unit_fahrenheit else R.string.unit_celsius)

    /**
     * level drives the sort order in forSession and the dot colour in AdviceCard, where 3 is error
     * red, 2 is amber and any other value is green; title and text are already localized.
     */
    data class Tip(val level: Int, val title: String, val text: String)
    /**
     * name and every notes entry are string resource ids, and notes pairs are (title, text).
     * hotFront and hotRear are per-axle hot pressure windows, and window is the tyre temperature
     * range used against pyrometer readings. A null window turns off that check.
     */
    data class Profile(
        val id: String,
        val name: Int,
        val hotFront: ClosedFloatingPointRange<Double>?,
        val hotRear: ClosedFloatingPointRange<Double>?,
        val window: ClosedFloatingPointRange<Double>?,
        val notes: List<Pair<Int, Int>>,
    )

    /**
     * Matched by id against Car.adviceProfile; the second profile has no windows, so it only adds
     * its note in forDay, and pressures only get the rise check.
     */
    val PROFILES = listOf(
        Profile(
            id = "clio_rs_2003", name = R.string.adv_profile_clio,
            hotFront = 2.0..2.3, hotRear = 1.9..2.2, window = 75.0..95.0,
            notes = listOf(
                R.string.adv_clio_press_t to R.string.adv_clio_press,
                R.string.adv_clio_brake_t to R.string.adv_clio_brake,
                R.string.adv_clio_damp_t to R.string.adv_clio_damp,
                R.string.adv_clio_cool_t to R.string.adv_clio_cool,
            ),
        ),
        Profile(
            id = "lotus_elise_cr_2011", name = R.string.adv_profile_lotus,
            hotFront = null, hotRear = null, window = null,
            notes = listOf(R.string.adv_lotus_t to R.string.adv_lotus),
        ),
    )

    /**
     * A null car or a null adviceProfile matches nothing, because every profile id is non-null.
     */
    fun profile(car: Car?): Profile? = PROFILES.firstOrNull { it.id == car?.adviceProfile }

    /** En dev, tous les profils ; sinon uniquement le profil sélectionné. */
    fun offered(dev: Boolean, current: String): List<Profile> =
        if (dev) PROFILES else PROFILES.filter { it.id == current }

    /**
     * title and text are string resource ids; byProfile keys are Profile.id values.
     */
    data class Symptom(
        val id: String,
        val title: Int,
        val text: Int,
        /** Correctif spécifique par profil — aucun si le profil ne nomme rien. */
        val byProfile: Map<String, Int> = emptyMap(),
    )
    /**
     * List order is the chip order in SymptomsCard, and ids are looked up with find, so a
     * duplicate id would never be shown.
     */
    val SYMPTOMS = listOf(
        Symptom("under_in", R.string.sym_under_in_t, R.string.sym_under_in,
            mapOf("clio_rs_2003" to R.string.sym_under_in_clio)),
        Symptom("under_out", R.string.sym_under_out_t, R.string.sym_under_out),
        Symptom("over_in", R.string.sym_over_in_t, R.string.sym_over_in,
            mapOf("clio_rs_2003" to R.string.sym_over_in_clio)),
        Symptom("over_out", R.string.sym_over_out_t, R.string.sym_over_out),
        Symptom("front_hot", R.string.sym_front_hot_t, R.string.sym_front_hot),
        Symptom("brake_fade", R.string.sym_brake_fade_t, R.string.sym_brake_fade,
            mapOf("clio_rs_2003" to R.string.adv_clio_cool)),
        Symptom("rear_lock", R.string.adv_clio_brake_t, R.string.sym_rear_lock,
            mapOf("clio_rs_2003" to R.string.adv_clio_brake)),
        Symptom("cold", R.string.sym_cold_t, R.string.sym_cold),
    )

    /** Conseils par circuit. */
    private val CIRCUITS: Map<String, Pair<Int, Int>> = mapOf(
        "fr-circuit-de-ledenon" to (R.string.adv_ledenon_t to R.string.adv_ledenon),
    )

    /** Régularité des tours propres (dans 7 % du meilleur tour). Score 0-100 + écart
     * typique à la médiane + nombre de tours retenus. */
    data class Regularity(val score: Int, val spreadMs: Long, val laps: Int)
    /**
     * Keeps laps within 7 % of the best lap and needs at least three of them, else returns null
     * (also for an empty list). Example: 90000, 91000, 92000 and 100000 ms keep the first three;
     * the median is 91000, the mean deviation is 666 ms, and the score is 100 − 666/40 = 84.
     */
    fun regularity(laps: List<Long>): Regularity? {
        val best = laps.minOrNull() ?: return null
        val clean = laps.filter { it <= best * 1.07 }
        if (clean.size < 3) return null
        /**
         * With an even count this takes the upper of the two middle values.
         */
        val median = clean.sorted()[clean.size / 2]
        val spread = clean.map { abs(it - median) }.average().toLong()
        /**
         * Long division, so each full 40 ms of mean deviation costs one point and the score
         * reaches 0 at 4000 ms.
         */
        val score = (100 - spread / 40).toInt().coerceIn(0, 100)
        return Regularity(score, spread, clean.size)
    }

    /**
     * Wheel indices 0 to 3 are front-left, front-right, rear-left and rear-right, matching the
     * wheels list. Tips are collected per check and sorted by level at the end.
     */
    fun forSession(ctx: Context, s: TrackSession, car: Car?): List<Tip> {
        val out = mutableListOf<Tip>()
        val p = profile(car)
        val wheels = listOf(R.string.wheel_fl, R.string.wheel_fr, R.string.wheel_rl, R.string.wheel_rr)
            .map { localize(ctx, it) }
        // hot en bar + conseil up/down
        for ((axle, idx) in listOf(R.string.adv_axle_front to listOf(0, 1), R.string.adv_axle_rear to listOf(2, 3))) {
            // An axle with no hot reading is skipped entirely; null entries are dropped before
            // averaging.
            val hot = idx.mapNotNull { s.hot[it] }.ifEmpty { continue }.average()
            val coldVals = idx.mapNotNull { s.cold[it] }
            val cold = if (coldVals.isEmpty()) null else coldVals.average()
            val win = if (axle == R.string.adv_axle_front) p?.hotFront else p?.hotRear
            if (win != null) {
                // Example with window 2.0..2.3: mid is 2.15, and a hot value of 2.40 exceeds 2.34,
                // so off is 0.25; a cold value of 2.0 suggests a new cold pressure of 1.75.
                val mid = (win.start + win.endInclusive) / 2
                val off = hot - mid
                // Readings up to 0.04 bar outside the window raise no tip.
                val tol = 0.04
                if (hot > win.endInclusive + tol || hot < win.start - tol) {
                    // Without a cold reading, the suggested cold pressure is shown as a dash.
                    val next = if (cold != null) bar(ctx, cold - off) else "–"
                    out.add(
                        Tip(
                            2,
                            localize(
                                ctx,
                                if (off > 0) R.string.adv_hot_high_t else R.string.adv_hot_low_t,
                                localize(ctx,axle),
                                bar(ctx, hot),
                            ),
                            localize(
                                ctx,
                                R.string.adv_hot_fix,
                                bar(ctx, win.start),
                                bar(ctx, win.endInclusive),
                                bar(ctx, abs(off)),
                                next,
                            ),
                        )
                    )
                }
            } else if (cold != null && (hot - cold) > 0.5) {
                // Reached only when the profile has no window for this axle; a hot rise above 0.5
                // bar gives an info-level tip.
                out.add(Tip(1, localize(ctx,R.string.adv_rise_t, localize(ctx,axle), bar(ctx, hot - cold)), localize(ctx,R.string.adv_rise)))
            }
        }
        // pyromètre : intérieur / milieu / extérieur + fenêtre de température
        for (w in 0 until 4) {
            // A wheel is skipped unless it has all three readings: inner, middle and outer.
            val t = s.pyro.getOrNull(w) ?: continue
            val (inn, mid, ext) = Triple(t.getOrNull(0) ?: continue, t.getOrNull(1) ?: continue, t.getOrNull(2) ?: continue)
            val edges = (inn + ext) / 2
            // The thresholds are asymmetric: inner hotter by more than 15, or outer hotter by more
            // than 10. At most one of these two tips per wheel; for example, 90 inner and 72 outer
            // gives the inner tip with a difference of 18.
            if (inn - ext > 15) out.add(Tip(2, localize(ctx,R.string.adv_pyro_in_t, wheels[w], deg(ctx, inn - ext)), localize(ctx,R.string.adv_pyro_in)))
            else if (ext - inn > 10) out.add(Tip(2, localize(ctx,R.string.adv_pyro_out_t, wheels[w], deg(ctx, ext - inn)), localize(ctx,R.string.adv_pyro_out)))
            // Compares the middle reading with the mean of the two edges, with a dead band of 5
            // either side.
            if (mid - edges > 5) out.add(Tip(2, localize(ctx,R.string.adv_pyro_mid_hot_t, wheels[w]), localize(ctx,R.string.adv_pyro_mid_hot)))
            else if (edges - mid > 5) out.add(Tip(2, localize(ctx,R.string.adv_pyro_mid_cold_t, wheels[w]), localize(ctx,R.string.adv_pyro_mid_cold)))
            // Only the hottest of the three zones is checked: above the window gives level 3,
            // below it gives level 1.
            p?.window?.let { win ->
                val mx = maxOf(inn, mid, ext)
                if (mx > win.endInclusive) out.add(Tip(3, localize(ctx,R.string.adv_pyro_over_t, wheels[w], degAbs(ctx, mx)), localize(ctx,R.string.adv_pyro_over, degAbs(ctx, win.endInclusive))))
                else if (mx < win.start) out.add(Tip(1, localize(ctx,R.string.adv_pyro_under_t, wheels[w], degAbs(ctx, mx)), localize(ctx,R.string.adv_pyro_under, degAbs(ctx, win.start))))
            }
        }
        // régularité des tours propres
        regularity(s.laps)?.let { reg ->
            out.add(Tip(1, localize(ctx,R.string.adv_reg_t, reg.score), localize(ctx,R.string.adv_reg, "%.1f".format(reg.spreadMs / 1000.0), reg.laps)))
        }
        // météo
        val wet = s.weather?.code?.let { it in 51..67 || it in 80..82 || it in 95..99 } ?: false
        // Either the weather code or the day's sky value "rain" or "wet" is enough for the wet
        // tip.
        val sky = Repo.day(s.dayId)?.sky
        if (wet || sky == "rain" || sky == "wet")
            out.add(Tip(2, localize(ctx,R.string.adv_wet_t), localize(ctx,R.string.adv_wet)))
        // fade : 3 derniers tours vs 3 meilleurs
        if (s.laps.size >= 6) {
            // Uses list order, so the last three entries count as the last laps driven. Example: a
            // best-three average of 90000 and a last-three average of 91800 give 2.0 %, which is
            // above 1.5 and raises the tip.
            val best = s.laps.sorted().take(3).average()
            val tail = s.laps.takeLast(3).average()
            val pct = (tail - best) / best * 100
            if (pct > 1.5) out.add(Tip(2, localize(ctx,R.string.adv_fade_t, "%.1f".format(pct)), localize(ctx,R.string.adv_fade)))
        }
        // The sort is stable, so tips of equal level keep the order in which they were generated.
        return out.sortedByDescending { it.level }
    }

    /** Conseils de journée. */
    fun forDay(ctx: Context, day: TrackDay, car: Car?): List<Tip> {
        // Unlike forSession, these tips are returned in insertion order, not sorted by level.
        val out = mutableListOf<Tip>()
        CIRCUITS[day.circuitId]?.let { (t, txt) -> out.add(Tip(2, localize(ctx,t), localize(ctx,txt))) }
        // The circuit counts as new when no other day at the same circuit has an earlier date; an
        // empty circuitId never counts as new.
        val circuitIsNew = day.circuitId.isNotEmpty() && Repo.data.days.none { it.id != day.id && it.circuitId == day.circuitId && it.date < day.date }
        if (circuitIsNew) out.add(Tip(2, localize(ctx,R.string.adv_new_circuit_t), localize(ctx,R.string.adv_new_circuit)))
        // Uses the latest timed reading by atMs, and falls back to day.trackTemp. The 15 and 45
        // limits apply to the stored value before unit conversion.
        val track = day.trackTemps.maxByOrNull { it.atMs }?.c ?: day.trackTemp
        if (track != null && track < 15) out.add(Tip(2, localize(ctx,R.string.adv_cold_track_t, degAbs(ctx, track)), localize(ctx,R.string.adv_cold_track)))
        if (track != null && track > 45) out.add(Tip(2, localize(ctx,R.string.adv_hot_track_t, degAbs(ctx, track)), localize(ctx,R.string.adv_hot_track)))
        profile(car)?.notes?.forEach { (t, txt) -> out.add(Tip(2, localize(ctx,t), localize(ctx,txt))) }
        // The general check tip is always added, so this list is never empty.
        out.add(Tip(1, localize(ctx,R.string.adv_check_t), localize(ctx,R.string.adv_check)))
        return out
    }

    fun inBack(coachOn: Boolean, online: Boolean): Boolean = coachOn && online
}

@Composable
fun AdviceCard(tips: List<Advice.Tip>, titleRes: Int = R.string.adv_title) {
    // An empty list renders nothing at all, not even the card.
    if (tips.isEmpty()) return
    //  em segundo plano, as dicas locais ficam minimizaveis
    val back = Advice.inBack(claudeUsable, NetWatch.online.value)
    // Plain remember, so the card starts collapsed again after a configuration change.
    var open by remember { mutableStateOf(false) }
    PCard {
        // In background mode, a tappable header with a toggle arrow replaces the normal title.
        if (back) {
            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.adv_offline_title), Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold)
                Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
            }
            HintText(stringResource(R.string.adv_offline_hint))
        } else {
            CardTitle(stringResource(titleRes))
        }
        // In background mode, the tips and the disclaimer appear only while expanded.
        if (!back || open) {
            tips.forEach { t ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.padding(top = 6.dp).size(10.dp).clip(RoundedCornerShape(5.dp)).background(
                        when (t.level) {
                            2 -> androidx.compose.ui.graphics.Color(0xFFB07A00)   // amarelo
                            3 -> MaterialTheme.colorScheme.error                 // vermelho
                            else -> androidx.compose.ui.graphics.Color(0xFF2E7D4F) // verde
                        }
                    ))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(t.title, fontWeight = FontWeight.SemiBold)
                        Text(t.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (!back || open) HintText(stringResource(R.string.adv_disclaimer))
    }
}

// Causas provaveis e checagem por sintoma, com nota extra conforme o perfil do carro.
@Composable
fun SymptomsCard(car: Car?) {
    // An empty string means no symptom is selected; rememberSaveable keeps the choice across
    // configuration changes.
    var pick by rememberSaveable { mutableStateOf("") }
    val p = Advice.profile(car)
    PCard {
        CardTitle(stringResource(R.string.sym_title))
        InfoHint(stringResource(R.string.sym_hint))
        val chips = Advice.SYMPTOMS.map { it.id to stringResource(it.title) }
        // Tapping the selected chip again clears the selection.
        ChoiceRow(chips, pick) { pick = if (pick == it) "" else it }
        val s = Advice.SYMPTOMS.find { it.id == pick }
        if (s != null) {
            BodyText(stringResource(s.text))
            // Non-null only when the car has a profile and the symptom lists a fix for that
            // profile's id.
            val add = p?.let { pr -> s.byProfile[pr.id]?.let { pr to it } }
            if (add != null) {
                val (pr, res) = add
                Text(stringResource(R.string.sym_for_car, stringResource(pr.name)), fontWeight = FontWeight.SemiBold)
                BodyText(stringResource(res))
            }
            HintText(stringResource(R.string.adv_disclaimer))
        }
    }
}

// Dicas na conclusao do dia.
@Composable
fun DayAdviceCard(day: TrackDay) {
    val ctx = LocalContext.current
    // The car comes from the day's carId; if no car is found, profile-based notes are skipped.
    AdviceCard(Advice.forDay(ctx, day, Repo.car(day.carId)), R.string.adv_day_title)
}

// Dicas na conclusao da sessao de pratica.
@Composable
fun SessionAdviceCard(s: TrackSession) {
    val ctx = LocalContext.current
    // If the session's day is missing, the car is null and the pressure and temperature window
    // checks are skipped.
    val d = Repo.day(s.dayId)
    AdviceCard(Advice.forSession(ctx, s, d?.let { Repo.car(it.carId) }))
}
