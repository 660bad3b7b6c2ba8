package com.example.pitbox

import android.content.Context
import android.net.Uri
import java.io.File

/** Publishes the exported file; null when that fails. */
internal class PublishCoroutine(private val ctx: Context, private val out: File) {
    /**
     * The caller runs this on Dispatchers.IO, because no dispatcher switch happens here.
     */
    suspend fun run(): Uri? = VideoOverlay.publish(ctx, out)
}
