package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the friends space again. A friend that was not there before (just added by code) is offered for naming.
 */
internal fun reload(
    scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    state: MutableState<FriendsOnline.State?>, msg: MutableState<String?>, before: MutableState<Set<String>>,
    naming: MutableState<FriendsOnline.Friend?>,
) {
    scope.launch {
        busy.value = true
        val s = withContext(Dispatchers.IO) { loadState(ctx) }
        busy.value = false
        if (s == null) { msg.value = ctx.getString(R.string.fo_offline); return@launch }
        if (state.value != null) s.friends.firstOrNull { it.box !in before.value }?.let { naming.value = it }
        before.value = s.friends.map { it.box }.toSet()
        state.value = s
    }
}

/** The site counts in seconds. */
private fun sentOn(created: Long): String =
    Instant.ofEpochSecond(created).atZone(ZoneId.systemDefault()).toLocalDate().toString()

/** The friends space: my code and pseudo, adding a friend by code, naming or removing friends, sent and received days. */
@Composable
fun FriendsOnlineDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val st = remember { mutableStateOf<FriendsOnline.State?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val before = remember { mutableStateOf(setOf<String>()) }
    val naming = remember { mutableStateOf<FriendsOnline.Friend?>(null) }
    val code = remember { mutableStateOf("") }
    val pseudo = remember { mutableStateOf(FriendsOnline.pseudo) }
    // Read so that a renamed friend shows at once.
    FriendNames.tick.intValue
    LaunchedEffect(Unit) { reload(scope, busy, ctx, st, msg, before, naming) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.fo_title)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                msg.value?.let { BodyText(it) }
                val s = st.value
                if (s != null) {
                    Text(stringResource(R.string.fo_code, s.code), fontWeight = FontWeight.Bold)
                    PSecondaryButton(stringResource(R.string.fo_new_code), {
                        scope.launch { newCodeAndReload(scope, busy, ctx, st, msg, before, naming) }
                    }, enabled = !busy.value)
                    HintText(stringResource(R.string.fo_used, FriendsOnline.percent(s.used, s.quota)))
                }
                OutlinedTextField(pseudo.value, { pseudo.value = it.take(40) }, singleLine = true,
                    label = { Text(stringResource(R.string.fo_pseudo)) }, modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        if (pseudo.value.trim() != FriendsOnline.pseudo) TextButton(onClick = {
                            scope.launch { savePseudoInBackground(pseudo.value) }
                        }) { Text(stringResource(R.string.fo_save)) }
                    })
                // Adding a friend by the code they show.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(code.value, { code.value = it.take(40) }, singleLine = true,
                        label = { Text(stringResource(R.string.fo_add_code)) }, modifier = Modifier.weight(1f))
                    TextButton(enabled = !busy.value && code.value.isNotBlank(), onClick = {
                        val c = FriendsOnline.parseCode(code.value)
                        if (c == null) { msg.value = ctx.getString(R.string.fo_bad_code); return@TextButton }
                        scope.launch {
                            busy.value = true
                            val who = withContext(Dispatchers.IO) { addCode(c) }
                            busy.value = false
                            if (who == null) msg.value = ctx.getString(R.string.fo_add_refused)
                            else { code.value = ""; msg.value = ctx.getString(R.string.fo_added, who.ifBlank { "?" }) }
                            reload(scope, busy, ctx, st, msg, before, naming)
                        }
                    }) { Text(stringResource(R.string.fo_add)) }
                }
                if (s != null) {
                    CardTitle(stringResource(R.string.fo_friends))
                    if (s.friends.isEmpty()) HintText(stringResource(R.string.fo_none))
                    s.friends.forEach { f ->
                        Text(FriendNames.of(f).ifBlank { stringResource(R.string.fo_someone) })
                        ButtonRow {
                            PSecondaryButton(stringResource(R.string.fo_rename), { naming.value = f })
                            PSecondaryButton(stringResource(R.string.fo_remove), {
                                scope.launch { removeFriendAndReload(f, scope, busy, ctx, st, msg, before, naming) }
                            }, enabled = !busy.value)
                        }
                    }
                    if (s.mine.isNotEmpty()) {
                        CardTitle(stringResource(R.string.fo_mine))
                        s.mine.forEach { m ->
                            val to = m.to.map { b -> s.friends.firstOrNull { it.box == b }?.let { FriendNames.of(it) } ?: "?" }
                            Text("${sentOn(m.created)} · ${to.joinToString(", ")} · ${m.size / 1024} ko")
                            PSecondaryButton(stringResource(R.string.fo_unshare), {
                                scope.launch { unshareAndReload(m, scope, busy, ctx, st, msg, before, naming) }
                            }, enabled = !busy.value)
                        }
                    }
                    // Days already received are no longer waiting.
                    val got = FriendsOnline.received()
                    val waiting = s.inbox.count { it.sid !in got }
                    if (waiting > 0) HintText(stringResource(R.string.fo_inbox, waiting))
                    PButton(stringResource(R.string.fo_receive), {
                        scope.launch { receiveNew(ctx, msg, scope, busy, st, before, naming) }
                    }, Modifier.fillMaxWidth(), enabled = !busy.value)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.pbx_close)) } },
    )

    naming.value?.let { f ->
        val name = remember(f.box) { mutableStateOf(FriendNames.all[f.box] ?: f.pseudo) }
        AlertDialog(
            onDismissRequest = { naming.value = null },
            title = { Text(stringResource(R.string.fo_name_title, f.pseudo.ifBlank { stringResource(R.string.fo_someone) })) },
            text = {
                OutlinedTextField(name.value, { name.value = it.take(FriendNames.MAX) }, singleLine = true,
                    label = { Text(stringResource(R.string.fo_name)) }, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(onClick = { FriendNames.set(f.box, name.value); naming.value = null }) { Text(stringResource(R.string.fo_save)) }
            },
            dismissButton = { TextButton(onClick = { naming.value = null }) { Text(stringResource(R.string.common_cancel)) } },
        )
    }
}
