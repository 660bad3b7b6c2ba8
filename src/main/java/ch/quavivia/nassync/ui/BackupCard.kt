/*
 * Shows the backup settings card: switches for automatic and encrypted backups, passphrase entry,
 * and buttons to save, list, export and import backups. Each long action goes through the local
 * work helper, which runs it on the IO dispatcher and turns its result or exception into one
 * message below the card. Actions get the State objects themselves (listState, chosenState,
 * importBytesState, rotateAskState), so they can set a value from the worker, and that value opens
 * the matching dialog. primary() picks a connected destination: the NAS if one is configured,
 * otherwise the first service that has a WebDAV URL.
 */
package ch.quavivia.nassync.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.backup.BackupCipher
import ch.quavivia.nassync.backup.BackupInfo
import ch.quavivia.nassync.backup.PassphraseRequiredException
import ch.quavivia.nassync.backup.WrongPassphraseException
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a client that is already connected, plus the target folder split into path segments. A
 * configured NAS always comes first. Services are only tried when no NAS is set up.
 */
fun primary(): Pair<NasClient, List<String>> {
    val store = Nas.store
    val s = store.settings()
    if (s.nasConfigured) {
        val c = NasClient(store.nasConfig())
        val r = c.connect()
        // A failed connect is rethrown with its result, so work can show the result key in its
        // "unreachable" warning.
        if (r != NasResult.Ok) throw NasException(r)
        return c to NasClient.segments(s.folder)
    }
    // Only services with a non-empty DAV URL count; if none has one, this fails with a
    // NasException instead of returning null.
    val sv = s.services.firstOrNull { it.davUrl().isNotEmpty() }
        ?: throw NasException(NasResult.Failed("no destination"))
    val c = NasClient(store.serviceConfig(sv))
    val r = c.connect()
    if (r != NasResult.Ok) throw NasException(r)
    return c to NasClient.segments(sv.folder)
}

@Composable
fun BackupCard(host: SyncHost) {
    val ctx = LocalContext.current
    val store = Nas.store
    val s = store.settings()
    val scope = rememberCoroutineScope()

    var info by remember { mutableStateOf(false) }
    var phrase by remember { mutableStateOf("") }
    val msgs = remember { mutableStateListOf<Msg>() }
    var busy by remember { mutableStateOf(false) }
    // Kept as a State holder, not only a delegate, so loadBackupList can write the fetched list
    // into it. Non-null opens the list dialog, an empty list included; null closes it.
    val listState = remember { mutableStateOf<List<BackupInfo>?>(null) }
    var list by listState
    // Holds the backup picked from the list together with its preview lines; non-null opens the
    // restore confirmation.
    val chosenState = remember { mutableStateOf<Pair<BackupInfo, List<String>>?>(null) }
    var chosen by chosenState
    val importBytesState = remember { mutableStateOf<ByteArray?>(null) }
    var importBytes by importBytesState
    // Number of backups the guard dialog reports; any value above zero opens the dialog, zero
    // closes it.
    val rotateAskState = remember { mutableStateOf(0) }
    var rotateAsk by rotateAskState

    // Sets busy and clears old messages before launching, so all four action buttons stay disabled
    // until the block ends. The specific exceptions are caught before Exception; anything else is
    // logged and shown by its simple class name. A block that returns null adds no message.
    fun work(block: suspend () -> Msg?) {
        busy = true; msgs.clear()
        scope.launch {
            val m = try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: NasException) {
                Msg(Msg.Kind.WARN, R.string.ns_bk_unreachable, listOf(e.result.key))
            } catch (e: PassphraseRequiredException) {
                Msg(Msg.Kind.ERR, R.string.ns_bk_need_phrase)
            } catch (e: WrongPassphraseException) {
                Msg(Msg.Kind.ERR, R.string.ns_bk_wrong_phrase)
            } catch (e: Exception) {
                NasLog.e("backup", "Erreur", e); Msg(Msg.Kind.ERR, R.string.ns_bk_error, listOf(e.javaClass.simpleName))
            }
            // Runs after withContext returns, back on the composition scope's dispatcher, whether
            // the block succeeded or threw.
            busy = false
            if (m != null) msgs.add(m)
        }
    }

    // A null uri means the picker was cancelled, and nothing runs.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) work { ExportBackupAction(host, store, ctx, uri)() }
    }
    // The import action stores the file's bytes in importBytesState, which opens the import choice
    // dialog further down.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) work { ImportBackupAction(ctx, uri, importBytesState)() }
    }

    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            NTitle(stringResource(R.string.ns_bk))
            TextButton(onClick = { info = true }) { Text(stringResource(R.string.ns_usage)) }
        }
        NHint(stringResource(R.string.ns_bk_line))

        // Settings are read once into s per composition; each toggle writes through store.update
        // with a copied settings object.
        CheckRow(stringResource(R.string.ns_bk_auto), s.backupAuto) { v -> store.update { it.copy(backupAuto = v) } }
        CheckRow(stringResource(R.string.ns_bk_encrypt), s.backupEncrypt) { v -> store.update { it.copy(backupEncrypt = v) } }
        if (s.backupEncrypt) {
            OutlinedTextField(
                value = phrase, onValueChange = { phrase = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(stringResource(if (store.passphrase().isNotEmpty()) R.string.ns_bk_phrase_keep else R.string.ns_bk_phrase))
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true
            )
            InfoBox(Msg.Kind.WARN, stringResource(R.string.ns_bk_phrase_warn))
            // Checks run in order: the phrase must pass BackupCipher.isAcceptable before it
            // reaches store.setPassphrase. A false return from the store shows the keystore error.
            // Only on success is the field cleared, so the typed phrase does not stay in UI state.
            if (phrase.isNotEmpty()) TextButton(onClick = {
                msgs.clear()
                when {
                    !BackupCipher.isAcceptable(phrase) ->
                        msgs.add(Msg(Msg.Kind.ERR, R.string.ns_bk_phrase_short))
                    !store.setPassphrase(phrase) ->
                        msgs.add(Msg(Msg.Kind.ERR, R.string.ns_t_keystore))
                    else -> {
                        phrase = ""
                        msgs.add(Msg(Msg.Kind.OK, R.string.ns_bk_phrase_saved))
                    }
                }
            }) { Text(stringResource(R.string.ns_bk_phrase_save)) }
            // Only reachable while encryption is on; the flag remains in settings if encryption is
            // later turned off.
            CheckRow(stringResource(R.string.ns_bk_encrypt_export), s.encryptExport) { v -> store.update { it.copy(encryptExport = v) } }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { work { saveBackup(host, store, rotateAskState) } },
                modifier = Modifier.weight(1f), enabled = !busy
            ) { Text(stringResource(R.string.ns_bk_now)) }
            OutlinedButton(
                onClick = { work { loadBackupList(listState) } },
                modifier = Modifier.weight(1f), enabled = !busy
            ) { Text(stringResource(R.string.ns_bk_list)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { exportLauncher.launch("${host.appName.lowercase(Locale.ROOT)}-export.json") },
                modifier = Modifier.weight(1f), enabled = !busy
            ) { Text(stringResource(R.string.ns_bk_export)) }
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.weight(1f), enabled = !busy
            ) { Text(stringResource(R.string.ns_bk_import)) }
        }

        Results(msgs)
    }

    if (info) AlertDialog(
        onDismissRequest = { info = false },
        confirmButton = { TextButton(onClick = { info = false }) { Text(stringResource(R.string.ns_close)) } },
        title = { Text(stringResource(R.string.ns_usage_title)) },
        text = { Text(stringResource(R.string.ns_bk_info)) }
    )

    // Copied into a local val so the null check smart-casts; a delegated property would not.
    val l = list
    if (l != null) AlertDialog(
        onDismissRequest = { list = null },
        confirmButton = { TextButton(onClick = { list = null }) { Text(stringResource(R.string.ns_close)) } },
        title = { Text(stringResource(R.string.ns_bk_list_title)) },
        text = {
            Column(modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (l.isEmpty()) Text(stringResource(R.string.ns_bk_none))
                l.forEach { b ->
                    TextButton(
                        onClick = { list = null; work { previewBackup(b, host, chosenState) } },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Turns the time string into hours:minutes, e.g. "143052" →
                        // ["14","30","52"] → take 2 → "14:30"; a shorter string such as "14" stays
                        // "14".
                        val t = b.time.chunked(2).take(2).joinToString(":")
                        val tag = if (b.beforeRestore) " · ${stringResource(R.string.ns_bk_before)}" else ""
                        Text("${b.date} $t · ${b.device}$tag")
                    }
                }
            }
        }
    )

    chosen?.let { (b, preview) ->
        AlertDialog(
            onDismissRequest = { chosen = null },
            confirmButton = {
                Button(onClick = { chosen = null; work { restoreBackup(b, host, store) } }) {
                    Text(stringResource(R.string.ns_bk_restore))
                }
            },
            dismissButton = { TextButton(onClick = { chosen = null }) { Text(stringResource(R.string.ns_cancel)) } },
            title = { Text(stringResource(R.string.ns_bk_restore_q, b.date.toString(), b.device)) },
            text = {
                Column {
                    preview.forEach { Text("• $it") }
                    Text(stringResource(R.string.ns_bk_restore_warn))
                }
            }
        )
    }

    importBytes?.let { bytes ->
        AlertDialog(
            onDismissRequest = { importBytes = null },
            confirmButton = {
                Button(onClick = { importBytes = null; work { importBytesFlagged(host, bytes) } }) {
                    Text(stringResource(R.string.ns_bk_restore_in))
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { importBytes = null; work { importBytesUnflagged(host, bytes) } }) {
                    Text(stringResource(R.string.ns_bk_restore_new))
                }
            },
            title = { Text(stringResource(R.string.ns_bk_import_q)) },
            text = {
                Column {
                    // previewLines runs during composition, so it is called again on every
                    // recomposition while the dialog is shown.
                    host.previewLines(bytes).forEach { Text("• $it") }
                    Text(stringResource(R.string.ns_bk_restore_warn))
                }
            }
        )
    }

    if (rotateAsk > 0) AlertDialog(
        onDismissRequest = { rotateAsk = 0 },
        confirmButton = {
            Button(onClick = { val n = rotateAsk; rotateAsk = 0; work { rotateGuard(n) } }) {
                Text(stringResource(R.string.ns_guard_confirm))
            }
        },
        dismissButton = { TextButton(onClick = { rotateAsk = 0 }) { Text(stringResource(R.string.ns_cancel)) } },
        title = { Text(stringResource(R.string.ns_guard_title)) },
        text = { Text(stringResource(R.string.ns_guard_backups, rotateAsk)) }
    )
}
