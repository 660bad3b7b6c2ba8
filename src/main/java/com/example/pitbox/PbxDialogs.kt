/*
 * Shows a dialog for exporting sessions of one day, either sent online to chosen friends or shared
 * or saved as a file. Compose state holds the picked session ids, the recipient boxes, the pseudo
 * and the setup flag. Each confirm button sets busy, runs Pbx.build on PitBoxApp.scope with
 * Dispatchers.IO, then switches to Main to clear busy and set msg. While busy, the buttons, Cancel
 * and outside dismissal are all blocked. A non-null mode fixes the online or file choice and hides
 * the toggle.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

@Composable
fun PbxDialog(dayId: String, mode: String? = null, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on dayId, so the session list is reloaded only when the day changes.
    val sessions = remember(dayId) { Repo.sessionsOf(dayId) }
    // Starts with every session of the day selected; an empty day leaves it empty, which keeps
    // every send button disabled.
    var picked by remember { mutableStateOf(sessions.map { it.id }.toSet()) }
    // Prefilled from the saved pseudo; the file buttons write it back, trimmed, before building.
    var pseudo by remember { mutableStateOf(Prefs.str("pbx_pseudo")) }
    var withSetup by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // A given mode decides alone: "friends" means online and any other value means file. With no
    // mode, online mode is the default only when FriendsOnline.registered is true.
    var online by remember {
        mutableStateOf(if (mode != null) mode == "friends" else FriendsOnline.registered)
    }
    // Reading the counter here makes this composable recompose when it changes, and the new tick
    // value makes the remember below fetch the cached friends again.
    val tick = FriendsOnline.tick.intValue
    val friends = remember(tick) { FriendsOnline.cachedFriends() }
    // Holds friend box values, not names; chips add and remove them and sending filters friends
    // against this set.
    var to by remember { mutableStateOf(setOf<String>()) }
    var openFriends by remember { mutableStateOf(false) }

    // Opened from the button under the chips and shown alongside this dialog until it calls back.
    if (openFriends) FriendsOnlineDialog { openFriends = false }

    // Outside taps and back are ignored while busy, so the running build can still report into
    // this dialog.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (online) {
                    PButton(
                        if (to.isEmpty()) stringResource(R.string.fo_pick_friend)
                        else stringResource(R.string.fo_put_online, to.size),
                        {
                            busy = true; msg = ""
                            PitBoxApp.scope.launch(Dispatchers.IO) {
                                // The online path builds with FriendsOnline.pseudo rather than the
                                // pseudo typed in file mode.
                                val f = Pbx.build(ctx, dayId, picked, withSetup, FriendsOnline.pseudo)
                                // A failed build becomes "failed", which lands in the else branch
                                // below; with two friends picked, "ok" shows the sent text for 2.
                                val res = if (f == null) "failed"
                                else FriendsOnline.share(ctx, f, friends.filter { it.box in to })
                                withContext(Dispatchers.Main) {
                                    busy = false
                                    // Only "ok" closes the dialog, through also after its text is
                                    // built; every other result keeps it open with a message.
                                    msg = when (res) {
                                        "ok" ->
                                            ctx.getString(R.string.fo_sent, to.size).also { onDismiss() }
                                        "notree" -> ctx.getString(R.string.fo_notree)
                                        "noaccess" -> ctx.getString(R.string.fo_noaccess)
                                        else -> ctx.getString(R.string.fo_failed)
                                    }
                                }
                            }
                        },
                        enabled = !busy && picked.isNotEmpty() && to.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    PButton(stringResource(R.string.pbx_share), {
                        busy = true; msg = ""
                        // The pseudo is stored before the build starts, so it is kept even if the
                        // build fails.
                        Prefs.sp.edit().putString("pbx_pseudo", pseudo.trim()).apply()
                        PitBoxApp.scope.launch(Dispatchers.IO) {
                            val f = Pbx.build(ctx, dayId, picked, withSetup, pseudo)
                            withContext(Dispatchers.Main) {
                                busy = false
                                // On success the share sheet opens with the day caption and msg
                                // stays empty; the dialog stays open.
                                if (f == null) msg = ctx.getString(R.string.pbx_failed)
                                else Pbx.share(ctx, f, Pbx.caption(ctx, dayId))
                            }
                        }
                    }, enabled = !busy && picked.isNotEmpty(), modifier = Modifier.fillMaxWidth())
                    PSecondaryButton(stringResource(R.string.pbx_save), {
                        busy = true; msg = ""
                        Prefs.sp.edit().putString("pbx_pseudo", pseudo.trim()).apply()
                        PitBoxApp.scope.launch(Dispatchers.IO) {
                            val f = Pbx.build(ctx, dayId, picked, withSetup, pseudo)
                            // Saving runs only when the build gave a file, so ok is true only with
                            // a non-null f and the f!! below cannot throw.
                            val ok = f != null && Pbx.saveToDownloads(ctx, f)
                            withContext(Dispatchers.Main) {
                                busy = false
                                msg = if (ok) ctx.getString(R.string.pbx_saved, f!!.name)
                                else ctx.getString(R.string.pbx_failed)
                            }
                        }
                    }, enabled = !busy && picked.isNotEmpty(), modifier = Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(14.dp))
                // Disabled while busy for the same reason as onDismissRequest.
                TextButton(onClick = { onDismiss() }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    Text(stringResource(R.string.app_cancel))
                }
            }
        },
        title = { Text(stringResource(R.string.pbx_title)) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The online/file toggle appears only when no mode was passed in.
                if (mode == null) {
                    ChoiceRow(
                        listOf(
                            true to stringResource(R.string.fo_mode_online),
                            false to stringResource(R.string.fo_mode_file),
                        ),
                        online,
                    ) { online = it }
                }
                if (online) {
                    // With no friends the hint replaces the chips, and the send button stays
                    // disabled because to stays empty.
                    if (friends.isEmpty()) {
                        HintText(stringResource(R.string.fo_need_friend))
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        friends.forEach { f ->
                            FilterChip(
                                selected = f.box in to,
                                onClick = {
                                    to = if (f.box in to) to - f.box else to + f.box
                                },
                                label = {
                                    Text(FriendNames.of(f).ifBlank { stringResource(R.string.fo_someone) })
                                },
                            )
                        }
                    }
                    PSecondaryButton(stringResource(R.string.fo_title), { openFriends = true },
                        modifier = Modifier.fillMaxWidth())
                } else {
                    OutlinedTextField(
                        pseudo, { pseudo = it.take(40) }, singleLine = true,
                        label = { Text(stringResource(R.string.pbx_pseudo)) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    HintText(stringResource(R.string.pbx_pseudo_hint))
                }
                if (sessions.isEmpty()) HintText(stringResource(R.string.pbx_no_session))
                // One checkbox per session; the label joins the session number, its time if not
                // blank and its best lap if present, separated by " · ".
                sessions.forEach { s ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = s.id in picked, onCheckedChange = {
                            picked = if (it) picked + s.id else picked - s.id
                        })
                        Text(
                            stringResource(R.string.session_title, s.number) +
                                (if (s.time.isNotBlank()) " · ${s.time}" else "") +
                                (s.bestLap?.let { " · ${Units.lap(it)}" } ?: ""),
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The flag is passed unchanged to every Pbx.build call, in both modes.
                    Checkbox(checked = withSetup, onCheckedChange = { withSetup = it })
                    Text(stringResource(R.string.pbx_setup))
                }
                HintText(stringResource(R.string.pbx_never))
                // Shows the result of the last action; each button clears it when pressed.
                if (msg.isNotEmpty()) BodyText(msg)
            }
        },
    )
}
