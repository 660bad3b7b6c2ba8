package ch.quavivia.nassync.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R

internal class ImportBackupAction(
    private val ctx: Context,
    private val uri: Uri,
    private val importBytes: MutableState<ByteArray?>,
) {
    suspend operator fun invoke(): Msg? {
        val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        return if (raw != null) {
            // Le contenu lu est décodé avant d'être proposé à l'aperçu.
            importBytes.value = Nas.backups.decode(raw)
            null // pas de message : l'aperçu s'affiche
        } else {
            Msg(Msg.Kind.ERR, R.string.ns_bk_error, listOf("read"))
        }
    }
}
