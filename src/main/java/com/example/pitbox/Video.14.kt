package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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

/**
 * Dialogue de SUPPRESSION d'un export : UNIQUEMENT celui choisi (et
 * surtout PAS tous). `list` → retire la ligne seule, n'efface rien d'autre;
 * `video` → supprime CE MP4 fabriqué (ici/NAS) ; le POV GoPro reste toujours
 * intact.
 */
@Composable
fun ExportDeleteDialog(s: TrackSession, e: VideoExports.Item,
                       onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Read on every recomposition, so the note and the confirm rules track the current NAS state,
    // while the initial tick of nas is fixed by the first composition only.
    val onNas = DayFiles.nasEnabled(ctx) && DayFiles.nasReachable()
    var mode by remember { mutableStateOf("list") }
    val video = mode == "video"
    var here by remember { mutableStateOf(true) }
    // remember keeps this first value, so a NAS that becomes reachable later does not tick the box
    // by itself.
    var nas by remember { mutableStateOf(onNas) } // pré-coché si dispo
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.expd_title)) },
        text = {
            Column {
                Text(stringResource(R.string.expd_choose_mode),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = !video,
                        onClick = { mode = "list" })
                    Text(stringResource(R.string.expd_remove_list),
                        modifier = Modifier.clickable { mode = "list" })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = video,
                        onClick = { mode = "video" })
                    Text(stringResource(R.string.expd_delete_video),
                        modifier = Modifier.clickable { mode = "video" })
                }
                // here and nas keep their values when switching back to "list"; list mode ignores
                // them on confirm.
                if (video) {
                    Text(stringResource(R.string.expd_where),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = here, onCheckedChange = { here = it })
                        Text(stringResource(R.string.expd_here))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = nas, onCheckedChange = { nas = it })
                        Text(stringResource(R.string.sync_nas))
                    }
                    val note =
                        when {
                            nas && onNas ->
                                stringResource(R.string.expd_nas_note)
                            // A ticked NAS box while the NAS is off or unreachable only shows this
                            // note; confirm will skip the NAS step.
                            nas && !onNas -> stringResource(R.string.expd_nas_off_note)
                            else -> null
                        }
                    if (note != null) {
                        Text(note, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                VideoExports.remove(s.id, e.uri)  // toujours : on retire de la liste
                if (mode == "video") {
                    // The local MP4 is deleted only when "here" is ticked; a NAS-only choice
                    // leaves it in place.
                    if (here) DayFiles.deleteVideoNow(ctx, e.uri)  // supprime le MP4 local
                    // Si c'était la vidéo CHOISIE au partage, on libère le réglage.
                    if (here && e.uri == s.videoHud) {
                        // Re-read from Repo rather than copying s, so other fields saved since the
                        // dialog opened are not overwritten; if the session is gone, nothing is
                        // saved.
                        val fresh = Repo.data.sessions.firstOrNull { it.id == s.id }
                        if (fresh != null) Repo.saveSession(fresh.copy(videoHud = ""))
                    }
                    // Supprimer du NAS = PLANIFIER la suppression.
                    if (nas && onNas) DayFiles.scheduleNasVideo(ctx, s.id, "hud")
                    // In video mode the button needs "here" or an effective NAS, so this list
                    // always holds at least one place.
                    RunLog.i("video", "Vidéo fabriquée supprimée (" +
                        listOfNotNull(if (here) "ici" else null,
                            if (nas && onNas) "NAS" else null).joinToString(" + ") + ")")
                }
                // "list" : on s'arrête là — rien d'autre n'est effacé.
                onDone()
            },
                // en mode vidéo, il faut au moins un emplacement effectif
                enabled = mode == "list" || here || nas && onNas) {
                Text(stringResource(
                    if (mode == "list") R.string.expd_remove else R.string.common_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDone) { Text(stringResource(R.string.common_cancel)) }
        }
    )
}
