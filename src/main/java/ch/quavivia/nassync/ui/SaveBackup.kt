/*
 * Saves the host's export under the device name; a null result means failure, and otherwise
 * rotation runs and its Int result goes to rotateAsk.
 */
package ch.quavivia.nassync.ui

import androidx.compose.runtime.MutableState
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.settings.NasStore

internal suspend fun saveBackup(
    host: SyncHost,
    store: NasStore,
    rotateAsk: MutableState<Int>,
): Msg {
    val (c, root) = primary()
    val r = Nas.backups
    val bytes = host.exportData()
    val out = r.save(c, root, bytes, store.deviceName)
    // A null save result is reported as an error, and rotation is skipped.
    return if (out == null) {
        Msg(Msg.Kind.ERR, R.string.ns_bk_need_phrase)
    } else {
        rotateAsk.value = Nas.backups.rotate(c, root)
        Msg(Msg.Kind.OK, R.string.ns_bk_saved, listOf(out))
    }
}
