package com.example.pitbox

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
import androidx.compose.runtime.mutableStateOf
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

// ── Hôte global : ouverture d'un .pbx (import perso ou ami) ──
@Composable
fun PbxImportHost() {
    // The dialog exists only while a file is pending, so setting pending to null anywhere closes
    // it.
    val uri = PbxImport.pending.value ?: return
    val ctx = LocalContext.current
    // Every state below is keyed on the uri, so opening another file starts over from a fresh
    // read.
    var parsed by remember(uri) { mutableStateOf<PbxImport.Parsed?>(null) }
    var failed by remember(uri) { mutableStateOf(false) }
    var wantFriend by remember(uri) { mutableStateOf(false) }
    var friendPseudo by remember(uri) { mutableStateOf("") }
    var done by remember(uri) { mutableStateOf<String?>(null) }
    // Lecture du fichier hors du thread UI ; le pseudo proposé est celui du fichier.
    LaunchedEffect(uri) {
        // A null result means the file could not be parsed; it shows the error message instead of
        // the import choices.
        val p = withContext(Dispatchers.IO) { PbxImport.readParsed(ctx, uri) }
        if (p == null) {
            failed = true
            RunLog.w("pbx", "Fichier .pbx illisible")
        } else {
            parsed = p
            friendPseudo = p.pseudo
        }
    }
    // Clearing pending is the only way to close; the early return above then drops the whole
    // dialog.
    val close = remember { { PbxImport.pending.value = null } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.pbxi_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val p = parsed
                when {
                    failed -> GommeMsg(stringResource(R.string.pbxi_bad))
                    done != null -> GommeMsg(done!!, Mood.HAPPY)
                    p == null -> HintText(stringResource(R.string.pbxi_reading))
                    else -> {
                        val s = PbxImport.summary("", p.pseudo, p.data)
                        Text("${s.track.ifBlank { "?" }} · ${prettyDate(s.date)}", fontWeight = FontWeight.Bold)
                        HintText(stringResource(R.string.pbxi_info, p.data.sessions.size, s.laps, Units.lap(s.best))
                            + if (s.car.isBlank()) "" else " · ${s.car}")
                        if (p.pseudo.isNotBlank()) HintText(stringResource(R.string.pbxi_from, p.pseudo))
                        if (wantFriend) {
                            // Input is capped at 40 characters.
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
                    // This runs on the app-wide scope rather than the composition's, so the import
                    // still finishes when the dialog closes mid-write. A null pseudo imports the
                    // data as the user's own.
                    TextButton({ PitBoxApp.scope.launch(Dispatchers.IO) {
                        PbxImport.doImport(ctx, p, null)
                        // The confirmation stays visible for 1.5 s before the dialog closes by
                        // itself.
                        done = ctx.getString(R.string.pbxi_done); delay(1500); PbxImport.pending.value = null
                    } }) { Text(stringResource(R.string.pbxi_as_own)) }
                    TextButton({ wantFriend = true }) { Text(stringResource(R.string.pbxi_as_friend)) }
                } else {
                    TextButton(
                        enabled = friendPseudo.isNotBlank(),
                        onClick = { PitBoxApp.scope.launch(Dispatchers.IO) {
                            // The pseudo is trimmed here and in the message, so the stored name
                            // and the displayed one match.
                            PbxImport.doImport(ctx, p, friendPseudo.trim())
                            done = ctx.getString(R.string.pbxi_added, friendPseudo.trim()); delay(1500); PbxImport.pending.value = null
                        } },
                    ) { Text(stringResource(R.string.pbxi_save)) }
                }
            }
        },
        dismissButton = {
            TextButton(close) {
                // The button reads "cancel" until there is an outcome, then "close" after success
                // or failure.
                Text(stringResource(if (done == null && !failed) R.string.common_cancel else R.string.pbx_close))
            }
        },
    )
}

// ── Carte d'import ────────────────────────────────────────
@Composable
fun PbxDaysCard() {
    val ctx = LocalContext.current
    val revision by PbxImport.tick
    // The list is re-read only when the tick changes, not on every recomposition.
    val friends = remember(revision) { PbxImport.friends(ctx) }
    var showFriends by remember { mutableStateOf(false) }
    var showOnline by remember { mutableStateOf(false) }
    // All types are offered; whether the file is really a .pbx is checked only when it is read.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) PbxImport.start(uri) }
    ButtonRow {
        PSecondaryButton(stringResource(R.string.pbxi_import), onClick = { pick.launch(arrayOf("*/*")) })
        if (friends.isNotEmpty()) PSecondaryButton(stringResource(R.string.pbxi_friends, friends.size), onClick = { showFriends = true })
        PSecondaryButton(stringResource(R.string.fo_title), onClick = { showOnline = true })
    }
    if (showFriends) FriendsDialog(friends, onDismiss = { showFriends = false })
    if (showOnline) FriendsOnlineDialog(onDismiss = { showOnline = false })
}

@Composable
private fun FriendsDialog(friends: List<PbxImport.Friend>, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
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
                // One dialog serves both the list and a single comparison; the "back" button
                // clears compare to return to the list.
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
    confirmDelete?.let { f ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(stringResource(R.string.pbxi_delete_title, f.pseudo)) },
            confirmButton = { TextButton({ PbxImport.deleteFriend(ctx, f.id); confirmDelete = null; onDismiss() }) { Text(stringResource(R.string.ok)) } },
            dismissButton = { TextButton({ confirmDelete = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}

@Composable
private fun FriendCompare(f: PbxImport.Friend) {
    // first is the user's best lap in ms, second its stats, which may be null.
    val mine = PbxImport.myBest(Repo.data, f.circuitId, f.track)
    Text("${f.track.ifBlank { "?" }} · ${prettyDate(f.date)}", fontWeight = FontWeight.Bold)
    // Without both lap times there is nothing to compare, so the table is skipped.
    if (mine == null || f.best == null) { GommeMsg(stringResource(R.string.pbxi_no_mine), Mood.CALM); return }
    // Positive means the user is slower. For example, 92 345 ms against 91 900 ms gives 0.445 s
    // slower.
    val deltaSec = (mine.first - f.best) / 1000.0
    GommeMsg(when {
        // Gaps under half a millisecond would print as 0.000, so they count as equal.
        deltaSec > 0.0005 -> stringResource(R.string.pbxi_slower, "%.3f".format(deltaSec), f.pseudo)
        deltaSec < -0.0005 -> stringResource(R.string.pbxi_faster, "%.3f".format(-deltaSec), f.pseudo)
        else -> stringResource(R.string.pbxi_same)
    }, Mood.CALM)

    @Composable
    fun CompareRow(label: String, his: String, me: String) {
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            // The label column is slightly wider than the two value columns.
            Text(label, Modifier.weight(1.3f))
            Text(his, Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(me, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        }
    }

    // A missing stat shows a dash instead of a number.
    fun fmtOpt(v: Double?, fmt: String) = if (v != null) fmt.format(v) else "–"

    // This is the header row: the friend's column first, then the user's.
    CompareRow("", f.pseudo, stringResource(R.string.pbxi_me))
    CompareRow(stringResource(R.string.pbxi_lap), Units.lap(f.best), Units.lap(mine.first))
    val fs = f.stat; val ms = mine.second
    CompareRow(stringResource(R.string.pbxi_vmax), fmtOpt(fs?.vmaxKmh, "%.0f"), fmtOpt(ms?.vmaxKmh, "%.0f"))
    CompareRow(stringResource(R.string.pbxi_vmin), fmtOpt(fs?.vminKmh, "%.0f"), fmtOpt(ms?.vminKmh, "%.0f"))
    CompareRow(stringResource(R.string.pbxi_brake), fmtOpt(fs?.brakeG, "%.2f"), fmtOpt(ms?.brakeG, "%.2f"))
    CompareRow(stringResource(R.string.pbxi_latg), fmtOpt(fs?.latG, "%.2f"), fmtOpt(ms?.latG, "%.2f"))
    // The note appears when either side has no stats, even if the other side has them.
    if (fs == null || ms == null) HintText(stringResource(R.string.pbxi_no_stats))
}
