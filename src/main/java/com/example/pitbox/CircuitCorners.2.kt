package com.example.pitbox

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

/** Éditeur carte des coins du circuit. */
@Composable
fun CircuitCornersSection(s: TrackSession, t: Telemetry, a: LapTrace, traces: Map<Int, LapTrace>) {
    val day = Repo.day(s.dayId)
    val key = CircuitCorners.key(day) ?: return
    // The value is discarded; reading it subscribes this composable, so `set` is read again after
    // each change.
    CircuitCorners.tick.intValue          // relit après chaque modification
    val set = CircuitCorners.get(key)
    var open by remember { mutableStateOf(false) }
    val lapLatLon = remember(t) {
        { tr: LapTrace -> { j: Int ->
            val i = (tr.first + j).coerceIn(0, t.size - 1)
            t.lat[i] to t.lon[i] } }
    }
    // Only traces keyed 1 to 999 count as own laps. Lap `a` is used when there are none.
    val own = traces.filter { it.key in 1 until 1000 }.values.toList().ifEmpty { listOf(a) }
    // Synchronise avec la version partagée, puis amorce la suggestion
    // locale tant qu'aucun jeu n'existe (jamais d'écrasement).
    LaunchedEffect(key) {
        CircuitShare.sync(key, day?.track ?: "",
            (0 until a.size).map { lapLatLon(a)(it) },
            CircuitLine.get(day?.circuitId ?: "").ifEmpty { s.finishLine }) {
            val prep = CircuitCorners.prepare(own.map { it to lapLatLon(it) })
            // This re-check comes after sync, which may already have stored a shared set. The
            // suggestion is still returned when it is not saved.
            if (prep.isNotEmpty() && CircuitCorners.get(key) == null)
                CircuitCorners.save(key, CircuitCorners.Set(prep, false, System.currentTimeMillis()))
            prep
        }
    }
    if (set == null) {
        HintText(stringResource(R.string.cc_none))
        val defaults = stringResource(R.string.cc_prepare)
        PSecondaryButton(defaults, {
            val laps = traces.filter { it.key in 1 until 1000 }.values.toList().ifEmpty { listOf(a) }
            val prep = CircuitCorners.prepare(laps.map { it to lapLatLon(it) })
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
    // This is remembered without a key: the list is taken from `start` once, sorted by number, and
    // later changes to `start` are ignored.
    val list = remember { mutableStateOf(start.list.sortedBy { it.n }) }
    val sel = remember { mutableStateOf<Int?>(null) }
    // Dernier point tapé sur la carte : curseur de repli et position d'ajout.
    val last = remember { mutableStateOf<Int?>(null) }
    // nearest gives an index within the lap, so a.first makes it a telemetry index. Corners with
    // no nearest point get no map label.
    fun idx(f: CircuitCorners.Fc) = CircuitCorners.nearest(a, ll, f.lat, f.lon)?.let { a.first + it }
    val labels = list.value.mapNotNull { f -> idx(f)?.let { it to "${f.n}${if (f.name.isBlank()) "" else " ${f.name}"}" } }
    val ctx = LocalContext.current
    val online = start.source == "online"
    /** Sauve : jeu local = enregistré tel quel ;
     *  jeu en ligne = proposé au serveur seulement si validé et si la liste a changé. */
    fun save(validated: Boolean) {
        if (!online) {
            CircuitCorners.save(key, CircuitCorners.Set(list.value, validated, System.currentTimeMillis()))
            return
        }
        // The list is compared element by element, so validating an unchanged online set sends
        // nothing.
        if (validated && list.value != start.list) {
            // Without a cached share, nothing is proposed and no message is shown.
            val cached = CircuitShare.cached(key) ?: return
            // This snapshot is what gets proposed; edits made after launch are not included.
            val sent = list.value
            // The Toast is shown from the application context, so it does not depend on the dialog
            // still being open.
            val app: Context = ctx.applicationContext
            PitBoxApp.scope.launch(Dispatchers.IO) {
                val path = CircuitShare.decimate((0 until a.size).map { ll(it) })
                val listNow = CircuitShare.renumber(sent, path, cached.start, cached.dir)
                val res = CircuitShare.propose(key, cached.skey, cached.ver, listNow,
                    cached.start, cached.dir, emptyList())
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
                    it.copy(lat = t.lat[i], lon = t.lon[i]) else it }
            }
        },
        onClose = { if (!online) save(start.validated); onClose() },
        content = {
            // --- liste des coins (tap = sélection / déplacement) ---
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                list.value.forEach { f ->
                    FilterChip(selected = sel.value == f.n,
                        onClick = { sel.value = if (sel.value == f.n) null else f.n },
                        label = { Text("${f.n}${if (f.name.isBlank()) "" else " · ${f.name}"}") })
                }
            }
            val cur = list.value.find { it.n == sel.value }
            if (cur != null) {
                OutlinedTextField(cur.name, { v -> list.value = list.value.map { f ->
                    if (f.n == cur.n) f.copy(name = v) else f } },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cc_name)) },
                    singleLine = true)
                TextButton(onClick = {
                    list.value = list.value.filter { it.n != cur.n }; sel.value = null
                }) { Text(stringResource(R.string.cc_delete)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                last.value?.let { i ->
                    TextButton(onClick = {
                        val nb = (list.value.maxOfOrNull { it.n } ?: 0) + 1
                        list.value = CircuitCorners.renumber(
                            list.value + CircuitCorners.Fc(nb, "", t.lat[i], t.lon[i]), a, ll)
                        sel.value = null
                    }) { Text(stringResource(R.string.cc_add)) }
                }
                TextButton(onClick = {
                    list.value = CircuitCorners.renumber(list.value, a, ll); sel.value = null
                }) { Text(stringResource(R.string.cc_renum)) }
            }
            PButton(stringResource(R.string.cc_ok), { save(true); onClose() }, Modifier.fillMaxWidth())
        })
}
