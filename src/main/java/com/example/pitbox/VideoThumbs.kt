/*
 * Captures four preview frames from a video at fixed fractions of its length, saves them as JPEG
 * files in a thumbs folder, and reads them back as Compose bitmaps. A key names one set of files,
 * and make does no work when every file in that set already exists.
 */
package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Mini-aperçus des vidéos : on capture quelques images à divers moments et on les garde en JPEG.
 */
object VideoThumbs {

    private const val PX = 320
    const val FRAMES = 4

    fun key(sid: String, kind: String) = "${sid}_$kind"
    /**
     * The key ends with the URI's hash as unsigned hex, so a hash of -1 gives "ffffffff".
     */
    fun keyOfUri(sid: String, uri: String) = "${sid}_u${uri.hashCode().toUInt().toString(16)}"

    private fun dir(ctx: Context) = File(ctx.filesDir, "thumbs").apply { mkdirs() }
    fun files(ctx: Context, key: String) = (0 until FRAMES).map { File(dir(ctx), "${key}_$it.jpg") }

    /**
     * If any file is missing, such as after an interrupted run, this is false and make rebuilds
     * the whole set.
     */
    fun has(ctx: Context, key: String) = files(ctx, key).all { it.exists() }

    /** Extrait les images (si elles n'existent pas déjà). [uri] = chemin/lien de la vidéo. */
    fun make(ctx: Context, key: String, uri: String): Boolean {
        if (has(ctx, key)) return true
        if (uri.isBlank()) return false
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(ctx, Uri.parse(uri))
            val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return false
            val fs = files(ctx, key)
            // Four fractions fill the four files in fs. Times are in microseconds, so a 60000 ms
            // video at 0.10 gives 6000000.
            listOf(0.10, 0.35, 0.60, 0.85).forEachIndexed { i, frac ->
                val b = r.getScaledFrameAtTime(
                    (dur * frac * 1000).toLong(),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC, PX, PX * 9 / 16
                ) ?: return false
                fs[i].outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 75, it) }
                b.recycle()
            }
            true
        } catch (e: Exception) {
            RunLog.d("galerie", "Miniature impossible : ${e.javaClass.simpleName}"); false
        } finally { runCatching { r.release() } }
    }

    /**
     * Files that are missing or fail to decode are dropped, so the list can be shorter than
     * FRAMES.
     */
    fun load(ctx: Context, key: String): List<ImageBitmap> =
        files(ctx, key).mapNotNull { it.takeIf(File::exists)?.path?.let(BitmapFactory::decodeFile)?.asImageBitmap() }
}
