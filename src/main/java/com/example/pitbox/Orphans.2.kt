package com.example.pitbox

import android.app.Activity
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Carte de nettoyage des fichiers orphelins : scan, détail à cocher et suppression
 *  (fichiers du téléphone, du NAS et anciennes vidéos PitBox). */
@Composable
fun OrphansCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var found by remember { mutableStateOf<Orphans.Found?>(null) }
    var nasFound by remember { mutableStateOf<Orphans.NasFound?>(null) }
    var busy by remember { mutableStateOf(false) }
    var ask by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<Int?>(null) }

    PCard {
        CardTitle(stringResource(R.string.orph_title))
        InfoHint(stringResource(R.string.orph_hint))
        val f = found
        when {
            busy -> HintText(stringResource(R.string.orph_busy))
            f == null -> {}
            f.count == 0 && (nasFound?.count ?: 0) == 0 && f.old.isEmpty() ->
                HintText(stringResource(R.string.orph_none))
            // Only old videos remain, so nothing is shown here; the old-video section below offers
            // their deletion.
            f.count == 0 && (nasFound?.count ?: 0) == 0 -> {}
            // Orphans exist only on the NAS, so the phone summary is skipped but deletion is still
            // offered.
            f.count == 0 ->
                PButton(stringResource(R.string.orph_delete), { ask = true }, Modifier.fillMaxWidth())
            else -> {
                // Bytes shown as decimal megabytes, e.g. 2 500 000 bytes gives "2.5", or "2,5"
                // under a French locale.
                Text(stringResource(R.string.orph_found, f.files.size, f.videos.size, "%.1f".format(f.bytes / 1E06)))
                PButton(stringResource(R.string.orph_delete), { ask = true }, Modifier.fillMaxWidth())
            }
        }

        // Suppression des anciennes vidéos par la demande système (Android 11 et plus)
        val delOld = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            val n = found?.old?.size ?: 0
            if (r.resultCode == Activity.RESULT_OK) {
                RunLog.i("stockage", "Anciennes vidéos PitBox effacées : $n")
                done = n
                // Rebuilt without passing the old-video list, so the old-video section is no
                // longer offered once the system request succeeds.
                found = found?.let { Orphans.Found(it.files, it.videos, it.bytes) }
            } else {
                RunLog.i("stockage", "Effacement des anciennes vidéos refusé ou annulé")
            }
        }
        f?.old?.takeIf { it.isNotEmpty() && !busy }?.let { old ->
            Text(stringResource(R.string.orph_old_found, old.size, "%.1f".format((f?.oldBytes ?: 0L) / 1E06)))
            HintText(stringResource(R.string.orph_old_hint))
            PButton(stringResource(R.string.orph_old_delete), {
                // MediaStore.createDeleteRequest needs API 30, so on older systems this button
                // does nothing.
                if (Build.VERSION.SDK_INT >= 30) {
                    // A failure to build or launch the system request is only logged, and the scan
                    // results stay as they were.
                    runCatching {
                        val intent = MediaStore.createDeleteRequest(ctx.contentResolver, old)
                        delOld.launch(IntentSenderRequest.Builder(intent.intentSender).build())
                    }.onFailure {
                        RunLog.w("stockage", "Effacement des anciennes vidéos impossible : ${it.javaClass.simpleName}")
                    }
                }
            }, Modifier.fillMaxWidth())
        }

        var detail by remember { mutableStateOf<List<OrphanItems.Item>?>(null) }
        val delOldSel = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
            RunLog.i(
                "stockage",
                "Anciennes vidéos choisies : " +
                    (if (r.resultCode == Activity.RESULT_OK) "effacées" else "effacement refusé ou annulé")
            )
            // Cleared whatever the answer, since the phone and NAS files were already deleted and
            // the lists are stale; a new scan is required.
            found = null
            nasFound = null
        }
        // Counts phone orphans, old videos and NAS orphans together, so the detail page opens even
        // if only one kind exists.
        val total = (f?.count ?: 0) + (f?.old?.size ?: 0) + (nasFound?.count ?: 0)
        if (!busy && f != null && total > 0) {
            PSecondaryButton(stringResource(R.string.orpd_open, total), {
                scope.launch {
                    detail = withContext(Dispatchers.IO) { OrphanItems.build(ctx, found, nasFound) }
                }
            }, Modifier.fillMaxWidth())
        }
        detail?.let { items ->
            OrphansDetailPage(items, { detail = null }) { keys ->
                detail = null
                busy = true
                // Splits the checked keys into phone, NAS and old-video selections; either of the
                // first two may be null when nothing of that kind was checked.
                val (sel, selNas, selOld) = OrphanItems.pick(found, nasFound, keys)
                RunLog.i("stockage", "Fichiers orphelins choisis dans le détail : ${keys.size} sur ${items.size}")
                scope.launch {
                    val n = withContext(Dispatchers.IO) {
                        (sel?.let { Orphans.delete(ctx, it) } ?: 0) + (selNas?.let { Orphans.deleteNas(ctx, it) } ?: 0)
                    }
                    done = n
                    busy = false
                    // busy is cleared before the system confirmation opens. Results are cleared in
                    // delOldSel's callback instead, so the user has answered before a rescan is
                    // needed.
                    if (selOld.isNotEmpty() && Build.VERSION.SDK_INT >= 30) {
                        runCatching {
                            val intent = MediaStore.createDeleteRequest(ctx.contentResolver, selOld)
                            delOldSel.launch(IntentSenderRequest.Builder(intent.intentSender).build())
                        }.onFailure {
                            RunLog.w("stockage", "Effacement des anciennes vidéos impossible : ${it.javaClass.simpleName}")
                        }
                    } else {
                        found = null
                        nasFound = null
                    }
                }
            }
        }

        nasFound?.takeIf { it.count > 0 && !busy }?.let { nas ->
            Text(stringResource(R.string.orph_nas_found, nas.tel.size, nas.vids.size))
        }
        // Warns that NAS results may be out of date while its state is not fresh.
        if (Prefs.nasConfigured && !Orphans.nasFresh() && found != null) {
            HintText(stringResource(R.string.orph_nas_sync_first))
        }
        done?.let { HintText(stringResource(R.string.orph_done, it)) }

        fun runScan() {
            busy = true
            done = null
            scope.launch {
                // The two scans run one after the other, and busy stays set until both finish.
                found = withContext(Dispatchers.IO) { Orphans.scan(ctx) }
                nasFound = withContext(Dispatchers.IO) { Orphans.scanNas(ctx) }
                busy = false
            }
        }

        val askVideos = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            RunLog.i("stockage", "Accès aux vidéos pour le nettoyage : " + (if (ok) "accordé" else "refusé"))
            // The scan runs whether or not access was granted.
            runScan()
        }
        if (!Orphans.canSeeAllVideos(ctx)) {
            HintText(stringResource(R.string.orph_need_videos))
        }
        PSecondaryButton(stringResource(R.string.orph_scan), {
            if (!Orphans.canSeeAllVideos(ctx)) askVideos.launch(Orphans.videoPerm())
            else runScan()
        }, Modifier.fillMaxWidth(), !busy)
    }

    if (ask) {
        // With no scan result, no dialog is shown even though ask stays set.
        found?.let { f ->
            AlertDialog(
                onDismissRequest = { ask = false },
                confirmButton = {
                    TextButton(onClick = {
                        ask = false
                        busy = true
                        scope.launch {
                            // Captured before the IO work so the NAS deletion uses the list that
                            // was confirmed.
                            val nas = nasFound
                            val n = withContext(Dispatchers.IO) {
                                Orphans.delete(ctx, f) + (nas?.let { Orphans.deleteNas(ctx, it) } ?: 0)
                            }
                            done = n
                            found = null
                            nasFound = null
                            busy = false
                        }
                    }) { Text(stringResource(R.string.orph_delete)) }
                },
                dismissButton = {
                    TextButton(onClick = { ask = false }) { Text(stringResource(android.R.string.cancel)) }
                },
                title = { Text(stringResource(R.string.orph_title)) },
                text = {
                    Text(
                        stringResource(R.string.orph_confirm, f.count, "%.1f".format(f.bytes / 1E06)) +
                            (nasFound?.takeIf { it.count > 0 }
                                ?.let { "\n\n" + stringResource(R.string.orph_nas_confirm, it.count) } ?: "")
                    )
                }
            )
        }
    }
}
