/*
 * Imports PitBox export files, which are zips holding a pitbox.json manifest plus telemetry/
 * entries, either by merging them into the user's own data or by keeping them apart as a friend's
 * session, and provides the dialogs for this. start() stores the incoming Uri in pending, which
 * makes PbxImportHost show its dialog and read the file off the UI thread. On the user's choice,
 * the dialog calls importMine (Repo.update with mergeMine, then a telemetry copy) or importFriend
 * (writes files/friends/<id>/). importFriend and deleteFriend bump tick so PbxDaysCard rebuilds
 * its list through friends(), and FriendCompare sets myBest from Repo.data against a stored Friend
 * summary.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Import des fichiers .pbx :
//   - intégrer à mes sessions : fusion par id (lecture faite AVANT) ;
//   - garder comme session d'ami : stockage dans un dossier à part ;
//   - supprimer une session d'ami.
object PbxImport {

    // Fichier reçu, en attente de traitement.
    val pending = mutableStateOf<Uri?>(null)

    /**
     * While pending is non-null, PbxImportHost shows its dialog; a new Uri resets every
     * remember(uri) state there.
     */
    fun start(uri: Uri) { pending.value = uri; RunLog.i("pbx", "Fichier .pbx reçu") }

    // Nom en .pbx, sinon zip contenant un pitbox.json.
    fun claims(ctx: Context, uri: Uri): Boolean = try {
        // The display name comes from the content resolver; a failing query turns into null
        // through runCatching, then lastPathSegment, then "" is used.
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: ""
        // The || short-circuits, so the stream is opened and scanned only when the name lacks .pbx
        // (case-insensitive); a null stream gives false, and any throwable ends in false.
        name.endsWith(".pbx", true) ||
            ctx.contentResolver.openInputStream(uri)?.use { zipHasManifest(it) } ?: false
    } catch (_: Throwable) { false }

    /**
     * any() stops at the first pitbox.json entry; use closes the ZipInputStream and the stream it
     * wraps; a corrupt zip yields false.
     */
    fun zipHasManifest(s: InputStream): Boolean = try {
        ZipInputStream(s).use { zis ->
            generateSequence { zis.nextEntry }.any { it.name == "pitbox.json" }
        }
    } catch (_: Throwable) { false }

    /**
     * pseudo is trimmed and capped at 40 chars by read(); files maps safe telemetry names to their
     * bytes.
     */
    class Parsed(
        val pseudo: String, val lot: String, val exported: Long,
        val data: PitData, val files: Map<String, ByteArray>,
    )

    // Lecture tout-ou-rien (round-trip PitJson) ; null = fichier inexploitable.
    fun read(input: InputStream): Parsed? = runCatching {
        /**
         * If the zip holds pitbox.json twice, the later entry wins; a repeated telemetry name
         * likewise overwrites, and LinkedHashMap keeps zip order.
         */
        var manifest: String? = null
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(input).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    // readBytes reads only up to the end of the current entry, and the whole entry
                    // is held in memory.
                    val bytes = zis.readBytes()
                    when {
                        e.name == "pitbox.json" -> manifest = bytes.decodeToString()
                        // Only plain names after the prefix are kept: "telemetry/a/b.csv" gives
                        // "a/b.csv", which contains '/' and is dropped, as is "telemetry/.x".
                        e.name.startsWith("telemetry/") ->
                            safeName(e.name.removePrefix("telemetry/"))?.let { files[it] = bytes }
                    }
                }
                e = zis.nextEntry
            }
        }
        /**
         * No manifest gives null; malformed JSON or a missing "data" object throws, and
         * runCatching turns that into null too.
         */
        val o = JSONObject(manifest ?: return@runCatching null)
        if (o.optString("format") != "pitbox-pbx") return@runCatching null
        val data = PitJson.read(o.getJSONObject("data"))
        // Un export sans journée est refusé.
        if (data.days.isEmpty()) return@runCatching null
        /**
         * optString gives "" and optLong gives 0 when the key is absent.
         */
        Parsed(o.optString("pseudo").trim().take(40), o.optString("lot"),
            o.optLong("exported"),
            // Ces deux champs ne sont jamais repris d'un import.
            data.copy(missions = emptyList(), knownLaps = emptyMap()), files)
    }.getOrNull()

    // Nom de fichier simple : ni chemin, ni nom caché.
    fun safeName(n: String): String? =
        n.takeIf { it.isNotBlank() && '/' !in it && '\\' !in it && it != "." && it != ".." && !it.startsWith(".") }

    // ---- Fusion « mes sessions » : ajoute ce qui manque, par id ------------
    fun mergeMine(cur: PitData, p: PitData): Pair<PitData, Int> {
        // One timestamp is shared by every item added in this merge.
        val now = System.currentTimeMillis()
        // Items are kept only if their id is absent from cur; existing entries are never replaced,
        // and the lookup is a linear scan per item.
        val newCars = p.cars.filter { j -> cur.cars.none { it.id == j.id } }.map { it.copy(updatedAt = now) }
        val newSets = p.tyreSets.filter { j -> cur.tyreSets.none { it.id == j.id } }.map { it.copy(updatedAt = now) }
        val newDays = p.days.filter { j -> cur.days.none { it.id == j.id } }.map { it.copy(updatedAt = now) }
        val newSess = p.sessions.filter { j -> cur.sessions.none { it.id == j.id } }.map { it.copy(updatedAt = now) }
        val out = cur.copy(cars = cur.cars + newCars, tyreSets = cur.tyreSets + newSets,
            days = cur.days + newDays, sessions = cur.sessions + newSess)
        // The count covers sessions only: cur session ids {1,2} and p ids {2,3} add session 3 and
        // return 1, whatever cars, tyre sets or days were added.
        return out to newSess.size
    }

    fun importMine(ctx: Context, p: Parsed): Int {
        var added = 0
        // added is assigned inside the lambda passed to Repo.update and then returned.
        Repo.update { cur -> mergeMine(cur, p.data).let { (out, n) -> added = n; out } }
        // Télémétrie copiée sous son nom d'origine, sans écraser l'existant.
        p.files.forEach { (name, bytes) ->
            val f = TelemetryStore.file(ctx, name)
            // A file already present under the same name is left untouched, without comparing
            // contents.
            if (!f.exists()) f.writeBytes(bytes)
        }
        RunLog.i("pbx", "Fichier .pbx ajouté à mes sessions : $added session(s), ${p.files.size} fichier(s) de mesures")
        return added
    }

    // ---- Sessions d'ami : stockage à part (files/friends/<id>/) -------------
    private fun friendsDir(ctx: Context) = File(ctx.filesDir, "friends").apply { mkdirs() }

    fun importFriend(ctx: Context, p: Parsed, pseudo: String): String {
        // The folder name is "f" plus the current millis, which safeName accepts, so deleteFriend
        // can remove it later.
        val id = "f" + System.currentTimeMillis()
        val dir = File(friendsDir(ctx), id).apply { mkdirs() }
        // The manifest is rewritten with the pseudo chosen in the dialog rather than the file's,
        // and with the data already stripped of missions and knownLaps; friends() reads this file
        // back.
        File(dir, "pitbox.json").writeText(JSONObject()
            .put("format", "pitbox-pbx").put("v", 1)
            .put("lot", p.lot).put("exported", p.exported)
            .put("pseudo", pseudo.trim().take(40))
            .put("data", PitJson.write(p.data)).toString())
        File(dir, "telemetry").mkdirs()
        // Names passed safeName in read(), so each write stays inside the telemetry folder; unlike
        // importMine, existing files are overwritten.
        p.files.forEach { (name, bytes) -> File(File(dir, "telemetry"), name).writeBytes(bytes) }
        // PbxDaysCard keys its friend list on tick, so this increment makes it reload.
        tick.value++
        FriendDays.load(ctx)
        RunLog.i("pbx", "Session d'ami gardée : ${p.data.sessions.size} session(s)")
        return id
    }

    /**
     * laps is the lap count over all sessions, best the smallest lap value, and stat the LapStat
     * recorded for that lap, if any.
     */
    data class Friend(
        val id: String, val pseudo: String, val track: String, val circuitId: String,
        val date: String, val car: String, val laps: Int,
        val best: Long?, val stat: LapStat?,
    )

    /**
     * days.first() throws on an empty list; read() rejects such exports, and friends() catches the
     * error for stored folders.
     */
    fun summary(id: String, pseudo: String, d: PitData): Friend {
        val day = d.days.first()
        /**
         * lapStats numbers laps from 1, so index i maps to lap i+1: laps [92000, 90500, 91000]
         * give best 90500 at index 1 and the stat with lap == 2.
         */
        val all = d.sessions.flatMap { s -> s.laps.mapIndexed { i, l -> Triple(s, i, l) } }
        val best = all.minByOrNull { it.third }
        val stat = best?.let { (s, i, _) -> s.lapStats.find { it.lap == i + 1 } }
        /**
         * The car label is model and year with blanks dropped, e.g. model "" and year "2019" give
         * "2019"; if both are blank it uses name, and with no cars it is "".
         */
        return Friend(id, pseudo, day.track, day.circuitId, day.date, d.cars.firstOrNull()?.run {
            listOf(model, year).filter { it.isNotBlank() }.joinToString(" ").ifBlank { name }
        } ?: "", all.size, best?.third, stat)
    }

    /**
     * Each subfolder becomes one Friend; a missing or unreadable pitbox.json, bad JSON or a
     * summary error skips that folder silently.
     */
    fun friends(ctx: Context): List<Friend> =
        friendsDir(ctx).listFiles().orEmpty().mapNotNull { dir ->
            runCatching {
                val o = JSONObject(File(dir, "pitbox.json").readText())
                summary(dir.name, o.optString("pseudo"), PitJson.read(o.getJSONObject("data")))
            }.getOrNull()
        }.sortedByDescending { it.date }

    fun deleteFriend(ctx: Context, id: String) {
        // safeName keeps deleteRecursively inside the friends folder; an id it rejects deletes
        // nothing, but tick is still bumped.
        safeName(id)?.let { File(friendsDir(ctx), it).deleteRecursively() }
        tick.value++
        FriendDays.load(ctx)
        RunLog.i("pbx", "Session d'ami supprimée")
    }

    // Mon record du même circuit (même piste en secours) pour l'écart.
    fun myBest(cur: PitData, circuitId: String, track: String): Pair<Long, LapStat?>? {
        // A non-empty circuitId matches days by circuit only; otherwise the track name is matched
        // case-insensitively, and an empty circuitId with a blank track selects no day, so the
        // result is null.
        val ids = cur.days.filter {
            (circuitId.isNotEmpty() && it.circuitId == circuitId) ||
                (circuitId.isEmpty() && it.track.equals(track, true) && track.isNotBlank())
        }.map { it.id }.toSet()
        val pool = cur.sessions.filter { it.dayId in ids }
        val all = pool.flatMap { s -> s.laps.mapIndexed { i, l -> Triple(s, i, l) } }
        // Picks the best lap and its 1-based stat the same way summary does, returning null when
        // no lap matches.
        val best = all.minByOrNull { it.third } ?: return null
        val stat = best.first.lapStats.find { it.lap == best.second + 1 }
        return best.third to stat
    }

    /**
     * Read by PbxDaysCard as revision.
     */
    val tick = mutableIntStateOf(0)  // incrémenté à chaque changement des sessions d'ami
}

// ── Hôte global : ouverture d'un .pbx (import perso ou ami) ──
@Composable
fun PbxImportHost() {
    // Nothing is shown until start() sets a Uri, and every state below is keyed on it so a new
    // file starts clean.
    val uri = PbxImport.pending.value ?: return
    val ctx = LocalContext.current
    var parsed by remember(uri) { mutableStateOf<PbxImport.Parsed?>(null) }
    var failed by remember(uri) { mutableStateOf(false) }
    var wantFriend by remember(uri) { mutableStateOf(false) }
    var friendPseudo by remember(uri) { mutableStateOf("") }
    var done by remember(uri) { mutableStateOf<String?>(null) }
    // Lecture du fichier hors du thread UI ; le pseudo proposé est celui du fichier.
    LaunchedEffect(uri) {
        // LaunchedEffect restarts for each Uri and is cancelled if the dialog leaves composition
        // while reading.
        val p = withContext(Dispatchers.IO) { readPbxParsed(ctx, uri) }
        if (p == null) {
            failed = true
            RunLog.w("pbx", "Fichier .pbx illisible")
        } else {
            parsed = p
            friendPseudo = p.pseudo
        }
    }
    // Clearing pending makes the next composition return early, which removes the dialog.
    val close = remember { { PbxImport.pending.value = null } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.pbxi_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val p = parsed
                when {
                    // Order matters: a failure outranks done, and done outranks the reading hint,
                    // so a finished import shows its message instead of the summary.
                    failed -> GommeMsg(stringResource(R.string.pbxi_bad))
                    done != null -> GommeMsg(done!!, Mood.HAPPY)
                    p == null -> HintText(stringResource(R.string.pbxi_reading))
                    else -> {
                        // An empty id is enough here because the summary is only displayed.
                        val s = PbxImport.summary("", p.pseudo, p.data)
                        Text("${s.track.ifBlank { "?" }} · ${prettyDate(s.date)}", fontWeight = FontWeight.Bold)
                        HintText(stringResource(R.string.pbxi_info, p.data.sessions.size, s.laps, Units.lap(s.best))
                            + if (s.car.isBlank()) "" else " · ${s.car}")
                        if (p.pseudo.isNotBlank()) HintText(stringResource(R.string.pbxi_from, p.pseudo))
                        if (wantFriend) {
                            // Input is capped at 40 chars, the same limit importFriend applies.
                            OutlinedTextField(friendPseudo, { friendPseudo = it.take(40) },
                                label = { Text(stringResource(R.string.pbxi_pseudo_lbl)) },
                                singleLine = true, modifier = Modifier.fillMaxWidth())
                            HintText(stringResource(R.string.pbxi_friend_hint))
                        } else {
                            HintText(stringResource(R.string.pbxi_choose))
                        }
                    }
                }
            }
        },
        confirmButton = {
            val p = parsed
            if (p != null && done == null && !failed) Column(horizontalAlignment = Alignment.End) {
                if (!wantFriend) {
                    // Runs on the app-wide scope, so the import finishes even if the dialog is
                    // dismissed; the done message stays 1.5 s before pending is cleared.
                    TextButton({ PitBoxApp.scope.launch(Dispatchers.IO) {
                        PbxImport.importMine(ctx, p)
                        done = ctx.getString(R.string.pbxi_done); delay(1500); PbxImport.pending.value = null
                    } }) { Text(stringResource(R.string.pbxi_as_own)) }
                    TextButton({ wantFriend = true }) { Text(stringResource(R.string.pbxi_as_friend)) }
                } else {
                    // Saving needs a non-blank pseudo, which is trimmed before storing.
                    TextButton(
                        enabled = friendPseudo.isNotBlank(),
                        onClick = { PitBoxApp.scope.launch(Dispatchers.IO) {
                            val who = friendPseudo.trim()
                            PbxImport.importFriend(ctx, p, who)
                            done = ctx.getString(R.string.pbxi_added, who); delay(1500); PbxImport.pending.value = null
                        } },
                    ) { Text(stringResource(R.string.pbxi_save)) }
                }
            }
        },
        dismissButton = {
            TextButton(close) {
                // The button reads Cancel while a choice is open, and Close once the import is
                // done or the file failed.
                Text(stringResource(if (done == null && !failed) R.string.common_cancel else R.string.pbx_close))
            }
        },
    )
}

// ── Carte d'import ────────────────────────────────────────
@Composable
fun PbxDaysCard() {
    val ctx = LocalContext.current
    // Reading tick here subscribes the card, so each import or deletion recomputes friends through
    // remember(revision).
    val revision by PbxImport.tick
    val friends = remember(revision) { PbxImport.friends(ctx) }
    var showFriends by remember { mutableStateOf(false) }
    var showOnline by remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) PbxImport.start(uri) }
    ButtonRow {
        PSecondaryButton(stringResource(R.string.pbxi_import), onClick = { pick.launch(arrayOf("*/*")) })
        // The friends button appears only when at least one stored friend session could be read.
        if (friends.isNotEmpty()) PSecondaryButton(stringResource(R.string.pbxi_friends, friends.size), onClick = { showFriends = true })
        PSecondaryButton(stringResource(R.string.fo_title), onClick = { showOnline = true })
    }
    if (showFriends) FriendsDialog(friends, onDismiss = { showFriends = false })
    if (showOnline) FriendsOnlineDialog(onDismiss = { showOnline = false })
}

/**
 * Lists stored friend sessions and switches the same dialog between that list and a comparison
 * with one friend.
 */
@Composable
private fun FriendsDialog(friends: List<PbxImport.Friend>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // A non-null compare replaces the list with FriendCompare, and the Back button resets it to
    // null.
    var compare by remember { mutableStateOf<PbxImport.Friend?>(null) }
    var confirmDelete by remember { mutableStateOf<PbxImport.Friend?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(compare?.let { stringResource(R.string.pbxi_cmp_title, it.pseudo) }
            ?: stringResource(R.string.pbxi_friends_title)) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val c = compare
                if (c == null) friends.forEach { f ->
                    Column(Modifier.fillMaxWidth()) {
                        Text("${f.pseudo} · ${f.track.ifBlank { "?" }}", fontWeight = FontWeight.Bold)
                        HintText("${prettyDate(f.date)} · ${stringResource(R.string.pbxi_best_laps, Units.lap(f.best), f.laps)}" +
                            if (f.car.isBlank()) "" else " · ${f.car}")
                        ButtonRow {
                            PSecondaryButton(stringResource(R.string.pbxi_compare), onClick = { compare = f })
                            PSecondaryButton(stringResource(R.string.pbxi_delete), onClick = { confirmDelete = f })
                        }
                    }
                } else FriendCompare(c)
            }
        },
        confirmButton = { if (compare != null) TextButton({ compare = null }) { Text(stringResource(R.string.pbxi_back)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.pbx_close)) } },
    )
    // The confirmation is a second dialog on top; OK deletes, clears it and also closes the list
    // dialog.
    confirmDelete?.let { f ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(stringResource(R.string.pbxi_delete_title, f.pseudo)) },
            confirmButton = { TextButton({ PbxImport.deleteFriend(ctx, f.id); confirmDelete = null; onDismiss() }) { Text(stringResource(R.string.ok)) } },
            dismissButton = { TextButton({ confirmDelete = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

/**
 * Compares a friend's best lap and its stats with the user's best on the same circuit or track.
 */
@Composable
private fun FriendCompare(f: PbxImport.Friend) {
    // Repo.data is read during composition, so it reflects the data at that moment.
    val mine = PbxImport.myBest(Repo.data, f.circuitId, f.track)
    Text("${f.track.ifBlank { "?" }} · ${prettyDate(f.date)}", fontWeight = FontWeight.Bold)
    // Without a lap on either side, only the track line and a message are shown.
    if (mine == null || f.best == null) { GommeMsg(stringResource(R.string.pbxi_no_mine), Mood.CALM); return }
    // Positive means the user's lap is slower: 91234 and 90500 give 0.734, shown as "0.734"; with
    // Long lap values, any non-zero gap is at least 0.001, so only equal laps take the "same"
    // branch.
    val deltaSec = (mine.first - f.best) / 1000.0
    GommeMsg(when {
        deltaSec > 0.0005 -> stringResource(R.string.pbxi_slower, "%.3f".format(deltaSec), f.pseudo)
        deltaSec < -0.0005 -> stringResource(R.string.pbxi_faster, "%.3f".format(-deltaSec), f.pseudo)
        else -> stringResource(R.string.pbxi_same)
    }, Mood.CALM)

    // Three columns weighted 1.3:1:1: label, friend, user.
    @Composable
    fun CompareRow(label: String, his: String, me: String) {
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Text(label, Modifier.weight(1.3f))
            Text(his, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(me, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        }
    }

    // Missing stats show as "–".
    fun fmtOpt(v: Double?, fmt: String) = if (v != null) fmt.format(v) else "–"

    CompareRow("", f.pseudo, stringResource(R.string.pbxi_me))
    CompareRow(stringResource(R.string.pbxi_lap), Units.lap(f.best), Units.lap(mine.first))
    val fs = f.stat; val ms = mine.second
    CompareRow(stringResource(R.string.pbxi_vmax), fmtOpt(fs?.vmaxKmh, "%.0f"), fmtOpt(ms?.vmaxKmh, "%.0f"))
    CompareRow(stringResource(R.string.pbxi_vmin), fmtOpt(fs?.vminKmh, "%.0f"), fmtOpt(ms?.vminKmh, "%.0f"))
    CompareRow(stringResource(R.string.pbxi_brake), fmtOpt(fs?.brakeG, "%.2f"), fmtOpt(ms?.brakeG, "%.2f"))
    CompareRow(stringResource(R.string.pbxi_latg), fmtOpt(fs?.latG, "%.2f"), fmtOpt(ms?.latG, "%.2f"))
    // The hint appears when either side has no LapStat for its best lap.
    if (fs == null || ms == null) HintText(stringResource(R.string.pbxi_no_stats))
}
