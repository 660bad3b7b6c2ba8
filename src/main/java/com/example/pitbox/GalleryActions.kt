/*
 * Starts an external activity to play or share a video URI given as a string. Each call runs
 * inside runCatching, so an exception becomes a failed Result, which is logged through RunLog.w
 * before being returned.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Ouvrir / partager une vidéo de la GALERIE. Un échec (pas de lecteur / partage
 * impossible) est journalisé et renvoyé dans le [Result].
 */
object GalleryActions {

    /**
     * Sends ACTION_VIEW with the parsed URI typed as video/mp4, granting read permission so the
     * chosen player can open it.
     */
    fun play(ctx: Context, uri: String): Result<Unit> = runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uri), "video/mp4")
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or          // 268435456
                        Intent.FLAG_GRANT_READ_URI_PERMISSION // 1
                )
        )
    }.also { result ->
        if (result.exceptionOrNull() != null) RunLog.w("galerie", "Pas de lecteur pour ouvrir la vidéo")
    }

    /**
     * The read grant sits on the inner send intent, which carries the URI as EXTRA_STREAM.
     */
    fun share(ctx: Context, uri: String): Result<Unit> = runCatching {
        val send = Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK goes on the chooser because it is the intent actually started, and ctx need not
        // be an Activity.
        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.also { result ->
        result.exceptionOrNull()?.let { e ->
            RunLog.w("galerie", "Partage impossible : ${e.javaClass.simpleName}")
        }
    }
}
