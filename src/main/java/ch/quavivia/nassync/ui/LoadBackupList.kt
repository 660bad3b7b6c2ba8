/*
 * Lists the backups for the pair from primary() into the given state, and returns null instead of
 * a message.
 */
package ch.quavivia.nassync.ui

import androidx.compose.runtime.MutableState
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.backup.BackupInfo

internal suspend fun loadBackupList(list: MutableState<List<BackupInfo>?>): Msg? {
    val (c, root) = primary()
    list.value = Nas.backups.list(c, root)
    return null
}
