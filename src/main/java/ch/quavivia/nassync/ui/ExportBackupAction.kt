/*
 * Exports the host's data to the document at a Uri, encrypting it first when the encryptExport
 * setting is on, and reports the outcome as a Msg.
 */
package ch.quavivia.nassync.ui

import android.content.Context
import android.net.Uri
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.settings.NasStore

internal class ExportBackupAction(
    private val host: SyncHost,
    private val store: NasStore,
    private val ctx: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke(): Msg {
        val plain = host.exportData()
        // Chiffrement si l'option est activée ; sans phrase de passe, l'export échoue.
        val bytes = if (store.settings().encryptExport) {
            // A null from encode ends the export before anything is written, returning the
            // passphrase-needed error.
            Nas.backups
                .encode(plain)
                ?: return Msg(Msg.Kind.ERR, R.string.ns_bk_need_phrase)
        } else {
            plain
        }
        // use closes the stream once the bytes are written.
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        return Msg(Msg.Kind.OK, R.string.ns_bk_exported)
    }
}
