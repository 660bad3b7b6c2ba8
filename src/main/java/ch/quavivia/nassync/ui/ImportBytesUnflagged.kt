/*
 * Imports raw bytes through the host with the flag set to false; a failed import returns an error
 * without syncing.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost

internal suspend fun importBytesUnflagged(
    host: SyncHost,
    bytes: ByteArray,
): Msg {
    val ok = host.importData(bytes, false)
    return if (ok) {
        host.syncNow()
        Msg(Msg.Kind.OK, R.string.ns_bk_imported)
    } else {
        Msg(Msg.Kind.ERR, R.string.ns_bk_unreadable)
    }
}
