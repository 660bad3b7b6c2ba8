package com.example.pitbox

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/**
 * Les mesures que la caméra enregistre dans la vidéo elle-même, rangées à part
 * dans les fichiers de l'app, hors SAF.
 */
object GpmfSide {

    private fun file(ctx: Context, uri: Uri): File {
        // The file name is the SHA-1 of the URI string in hex (40 characters), so the same URI
        // always maps to the same file.
        val h = MessageDigest.getInstance("SHA-1").digest(uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(ctx.filesDir, "gpmf/$h.json")
    }

    fun save(ctx: Context, uri: Uri, r: Gpmf.Read): Boolean = runCatching {
        val f = file(ctx, uri).apply { parentFile?.mkdirs() }
        // Written beside the target and then renamed, so a partly written file stays under the
        // .tmp name.
        val tmp = File("${f.path}.tmp")
        tmp.writeText(Gpmf.toJson(r))
        tmp.renameTo(f)
    }.onFailure { RunLog.w("gopro", "Mesures GoPro impossibles à garder à part : ${it.javaClass.simpleName}") }.isSuccess

    fun load(ctx: Context, uri: Uri): Gpmf.Read? {
        val f = file(ctx, uri)
        if (!f.exists()) return null
        // Unreadable JSON gives null, the same as a missing file.
        return runCatching { Gpmf.fromJson(f.readText()) }.getOrNull()
    }
}
