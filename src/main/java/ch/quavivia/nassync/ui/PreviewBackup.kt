/*
 * Reads one named backup from the pair primary() gives, turns its raw bytes into lines through the
 * host, and stores the pair in chosen.
 */
package ch.quavivia.nassync.ui

import androidx.compose.runtime.MutableState
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.backup.BackupInfo

internal suspend fun previewBackup(
    info: BackupInfo,
    host: SyncHost,
    chosen: MutableState<Pair<BackupInfo, List<String>>?>,
): Msg? {
    val (c, root) = primary()
    val raw = Nas.backups.read(c, root, info.name)
    chosen.value = info to host.previewLines(raw)
    return null
}
