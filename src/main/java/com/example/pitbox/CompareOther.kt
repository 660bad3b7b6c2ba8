package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.FormatStyle

/**
 * Protijazdci na porovnanie: sessiony z ROVNAKEJ dráhy s telemetriou.
 * Pri viacerých sa ich kolá mergnú do JEDNÉHO telemetrického streamu
 * s POSUNUTÝM časom.
 */
object CompareOther {
    const val MAX = 3

    /** laps kľúč pre merge: jedinečný namespace podľa indexu slotu */
    fun key(slot: Int, lap: Int) = (slot + 1) * 1000 + lap
    fun slotOf(key: Int) = if (key >= 1000) key / 1000 - 1 else -1
    fun lapOf(key: Int) = if (key >= 1000) key % 1000 else key

    /** ten istý okruh podľa circuitId. Legacy dni (circuitId prázdne)
     *  padnú späť na názov dráhy. */
    fun sameTrack(a: TrackDay?, b: TrackDay?): Boolean {
        if (a == null || b == null) return false
        // If only one day has a circuitId, the ids are compared and the result is false.
        return if (a.circuitId.isBlank() && b.circuitId.isBlank())
            a.track.isNotBlank() && a.track.trim().equals(b.track.trim(), true)
        else a.circuitId == b.circuitId
    }

    /** vhodní protijazdci: iná session (nie beh) s telemetriou a aspoň jedným
     *  kolom z rovnakej dráhy, najnovšie prvé */
    fun candidates(d: PitData, s: TrackSession): List<TrackSession> {
        val myTrack = d.days.find { it.id == s.dayId }
        val days = d.days.associateBy { it.id }
        return d.sessions
            .filter { it.id != s.id && !it.isRun &&
                      it.telemetry.isNotBlank() && it.lapStats.any { l -> l.lap > 0 } &&
                      sameTrack(myTrack, days[it.dayId]) }
            .sortedWith(compareByDescending<TrackSession> { days[it.dayId]?.date ?: "" }
                .thenByDescending { it.startedAt }
                .thenByDescending { it.number })
    }

    class Merged(val t: Telemetry, val traces: Map<Int, LapTrace>)

    /** own + protijazdci do jedného streamu. Chýbajúca alebo príliš krátka
     *  telemetria sa preskočí (index slotu zostane, no nič neprispeje). */
    fun merge(t: Telemetry, traces: Map<Int, LapTrace>,
              others: List<Pair<Telemetry, List<Int>>?>): Merged {
        if (others.all { it == null }) return Merged(t, traces)
        val parts = ArrayList<Telemetry>()
        parts += t
        val all = LinkedHashMap(traces)
        var offset = t.size
        var lastT = if (t.size > 0) t.t[t.size - 1] else 0L
        others.forEachIndexed { i, o ->
            val (ot, laps) = o ?: return@forEachIndexed
            // The slot index is still consumed here, so later opponents keep their own key range.
            if (ot.size < 2) return@forEachIndexed
            for ((k, tr) in RaceAnalysis.traces(ot, laps))
                // Trace start indices move by offset because this opponent's samples sit after all
                // earlier parts in the joined arrays.
                all[key(i, k)] = LapTrace(key(i, k), tr.first + offset, tr.dist, tr.time, tr.kmh, tr.gLong, tr.gLat)
            // Example: if the previous part ends at lastT 60000 and the opponent starts at 5000,
            // shift is 56000, so its first sample lands at 61000.
            val shift = lastT + 1000L - ot.t[0] // protijazdec štartuje 1s po konci doterajšieho
            parts += Telemetry(LongArray(ot.size) { ot.t[it] + shift },
                ot.lat, ot.lon, ot.kmh, ot.gLong, ot.gLat,
                IntArray(ot.size) { ot.lap[it].let { l -> if (l > 0) key(i, l) else -1 } },
                if (ot.gVert.size == ot.size) ot.gVert
                else FloatArray(if (t.gVert.size == t.size) ot.size else 0))
            offset += ot.size
            lastT = ot.t[ot.size - 1] + shift
        }
        // Jeden spojený stream
        val n = parts.sumOf { it.size }
        val gv = parts.all { it.gVert.size == it.size }
        val al = parts.any { it.alt.size == it.size }
        val tt = LongArray(n); val la = DoubleArray(n); val lo = DoubleArray(n)
        val v = FloatArray(n); val gl = FloatArray(n); val gt = FloatArray(n)
        val lp = IntArray(n); val gz = FloatArray(if (gv) n else 0)
        val ar = FloatArray(if (al) n else 0)
        var at = 0
        for (p in parts) {
            p.t.copyInto(tt, at); p.lat.copyInto(la, at); p.lon.copyInto(lo, at)
            p.kmh.copyInto(v, at); p.gLong.copyInto(gl, at); p.gLat.copyInto(gt, at)
            p.lap.copyInto(lp, at)
            if (gv) p.gVert.copyInto(gz, at)
            if (al) if (p.alt.size == p.size) p.alt.copyInto(ar, at)
                    else ar.fill(Float.NaN, at, at + p.size)
            at += p.size
        }
        return Merged(Telemetry(tt, la, lo, v, gl, gt, lp, gz, ar), all)
    }

    /** kolá protijazdcov s namespace kľúčmi, aby nekolidovali s vlastnými */
    fun stats(own: List<LapStat>, others: List<TrackSession>): List<LapStat> =
        own + others.flatMapIndexed { i, s ->
            (s?.lapStats ?: emptyList()).filter { it.lap > 0 }.map { it.copy(lap = key(i, it.lap)) }
        }

    /** prvá voľná pozícia slotu, -1 keď je plno */
    fun freeSlot(slots: List<String?>): Int = slots.indexOfFirst { it.isNullOrBlank() }.takeIf { it in 0 until MAX } ?: -1
}

/**
 * Sessions des autres références de la comparaison multi-tours, indexées
 * par slot. Vide par défaut.
 */
val LocalCompare = staticCompositionLocalOf<List<TrackSession>> { emptyList() }

/** Nom de tour conscient d'une référence autre : pseudo de l'ami ou numéro
 *  de session, suivi du tour. Renvoie `own` si la clé ne désigne pas un slot
 *  de comparaison ou si la session du slot est absente. */
@Composable
fun compareLapName(key: Int, own: String): String {
    // A negative slot means the key is not a comparison slot.
    val slot = CompareOther.slotOf(key)
    if (slot < 0) return own
    // getOrNull covers a slot index beyond the sessions provided, e.g. slot 2 when only two
    // sessions are given.
    val o = LocalCompare.current.getOrNull(slot) ?: return own
    return if (FriendDays.isFriend(o.id))
        stringResource(R.string.cmp_lap_friend, FriendDays.pseudoOf(o.id), CompareOther.lapOf(key))
    else
        stringResource(R.string.cmp_lap_other, o.number, CompareOther.lapOf(key))
}

/** Une session de la comparaison multi-tours : pseudo ami + date + session +
 *  meilleur tour, suivis des icônes météo de la session. */
@Composable
fun CompareSessionLine(o: TrackSession, modifier: Modifier = Modifier) {
    // The day can be missing; the date is then left out.
    val d = Repo.day(o.dayId)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pseudo is kept only for a friend's session with a non-blank pseudo. Null parts are
        // dropped before joining, so no empty " · " segments appear.
        val pseudo = FriendDays.pseudoOf(o.id).takeIf { FriendDays.isFriend(o.id) && it.isNotBlank() }
        val date = d?.date?.takeIf { it.isNotBlank() }?.let { prettyDate(it, FormatStyle.MEDIUM) }
        Text(listOfNotNull(
            pseudo?.let { "👥 $it" },
            date,
            stringResource(R.string.session_title, o.number),
            o.bestLap?.let { stringResource(R.string.cmp_best, Units.lap(it)) },
        ).joinToString(" · "), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
        SessionWxIcons(o)
    }
}

/** Picker d'une session à placer dans un slot libre du tableau multi-tours,
 *  hors sessions déjà comparées. Dialogue scrollable. */
@Composable
fun CompareOtherPicker(s: TrackSession, slots: SnapshotStateList<String>) {
    // Recalculé quand la session change, que le nombre de sessions de
    // Repo.data change ou que la liste des amis change.
    val all = remember(s.id, Repo.data.sessions.size, FriendDays.all.value) {
        // Candidates come from FriendDays.withFriends(Repo.data), not Repo.data alone, which is
        // why the friend list is a remember key.
        CompareOther.candidates(FriendDays.withFriends(Repo.data), s)
    }
    // Without candidates nothing is drawn, not even the button.
    if (all.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    // The add button only shows while a slot is free. The candidate list is still built, so the
    // dialogue can keep its state.
    if (CompareOther.freeSlot(slots) >= 0) {
        PSecondaryButton(stringResource(R.string.cmp_add), { open = true },
            Modifier.fillMaxWidth())
    }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.cmp_add)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                HintText(stringResource(R.string.cmp_pick_hint))
                // Un clic place la session dans le premier slot libre puis
                // ferme le dialogue.
                all.filter { it.id !in slots }.forEach { other ->
                    CompareSessionLine(other,
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable {
                            // Reads the free slot again at click time, since the slots may have
                            // filled after this line was composed. With no free slot nothing is
                            // placed, but the dialogue still closes.
                            val free = CompareOther.freeSlot(slots); if (free >= 0) slots[free] = other.id
                            open = false
                        }.padding(vertical = 6.dp))
                }
            }
        },
    )
}
