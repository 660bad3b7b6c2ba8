/*
 * Restores a named backup: the host's current export and the device name go to prepareRestore, and
 * the bytes it returns are imported with the flag set.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.backup.BackupInfo
import ch.quavivia.nassync.settings.NasStore

internal suspend fun restoreBackup(
    info: BackupInfo,
    host: SyncHost,
    store: NasStore,
): Msg {
    val (c, root) = primary()
    val safe =
        Nas.backups.prepareRestore(
            c,
            root,
            info.name,
            host.exportData(),
            store.deviceName,
        )
    val ok = host.importData(safe, true)
    // Only a successful import triggers a sync, and the success message carries the backup name.
    return if (ok) {
        host.syncNow()
        Msg(Msg.Kind.OK, R.string.ns_bk_restored, listOf(info.name))
    } else {
        Msg(Msg.Kind.ERR, R.string.ns_bk_unreadable)
    }
}
