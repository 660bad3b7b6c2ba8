/*
 * Imports raw bytes through the host with the flag set to true, and syncs only when the import
 * succeeds.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost

internal suspend fun importBytesFlagged(
    host: SyncHost,
    bytes: ByteArray,
): Msg {
    val ok = host.importData(bytes, true)
    return if (ok) {
        host.syncNow()
        Msg(Msg.Kind.OK, R.string.ns_bk_imported)
    } else {
        Msg(Msg.Kind.ERR, R.string.ns_bk_unreadable)
    }
}
