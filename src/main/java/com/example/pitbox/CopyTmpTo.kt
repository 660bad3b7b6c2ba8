package com.example.pitbox

import android.content.Context
import android.net.Uri
import java.io.File

/** Recopie un temporaire vers le document [dst], puis supprime le temporaire. */
private fun copyTmpTo(ctx: Context, dst: Uri, tmp: File): Boolean {
    ctx.contentResolver.openOutputStream(dst)?.use { out ->
        tmp.inputStream().use { it.copyTo(out) }
    } ?: return false
    // Once the copy is done, the result reflects the deletion.
    return tmp.delete()
}
