package com.example.pitbox

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

@Composable
private fun BackupMatrixCard() {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val primaryOnline = Prefs.nasKind == "webdav"
    // Columns 0 and 1 always show; column 2 only when cloud storage is configured.
    val cols = buildList { add(0); add(1); if (Prefs.cloudConfigured) add(2) }
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) } // re-render on change
    var sizes by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Sizes load once, off the main thread, and stay an empty map until the read finishes.
    LaunchedEffect(Unit) {
        sizes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { loadSizes(ctx) }
    }
    val why = remember { mutableStateOf<String?>(null) }
    val warnFor = remember { mutableStateOf<BackupRoutes.Cell?>(null) }
    val passFor = remember { mutableStateOf<String?>(null) }
        val gb = stringResource(R.string.vs_gb); val mb = stringResource(R.string.vs_mb)
    BkSection(stringResource(R.string.bk2_what_title), help = R.string.bk2_what_help) {
        backupMatrixCardContent(primaryOnline, cols, gb, mb, tick, sizes, ctx, why, warnFor, passFor)
    }
    // Each dialog shows only while its state is non-null and closes when that state is cleared.
    why.value?.let { w ->
        AlertDialog(
            onDismissRequest = { clearWhy(why) },
            confirmButton = { whyConfirm(why) },
            title = { Text(stringResource(R.string.routes_why_title)) },
            text = { whyBody(w) },
        )
    }
    warnFor.value?.let { cell ->
        AlertDialog(
            onDismissRequest = { clearWarn(warnFor) },
            confirmButton = { warnOptions(cell, ctx, warnFor, passFor, tick) },
            dismissButton = { warnDismiss(warnFor) },
            title = { Text(stringResource(R.string.bk2_warn_title)) },
            text = { warnText(cell) },
        )
    }
    passFor.value?.let { s3 ->
        val pass = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { clearPass(passFor) },
            confirmButton = { passOptions(s3, ctx, pass, passFor, tick) },
            dismissButton = { passDismiss(passFor) },
            title = { Text(stringResource(R.string.bk2_pass_title)) },
            text = { passField(pass) },
        )
    }
}

/** Tick a cell on. The HR routes need a backup passphrase first; without one
 *  the passphrase dialog opens instead. Anything else saves instantly. */
private fun tickOn(
    ctx: Context,
    passFor: MutableState<String?>,
    tick: MutableIntState,
    cell: BackupRoutes.Cell,
) {
    // A first tap on an HR route without a passphrase goes to the passphrase dialog.
    if ((cell.key == "hr_nas" || cell.key == "hr_online") &&
        Prefs.hrPass.isEmpty()) { passFor.value = cell.key; return }
    // The route is saved before the uploader is kicked, so the kick already sees it on.
    BackupRoutes.set(cell.key, true)
    // Bumping tick makes the matrix, which receives it, redraw with the new route.
    tick.intValue++
    // Video route changes are pushed to the video uploader right away.
    if (cell.key == "vid_hr_always") VideoNas.kick(ctx, true)
    if (cell.key.startsWith("vid_online_")) VideoNas.kick(ctx, true)
}
