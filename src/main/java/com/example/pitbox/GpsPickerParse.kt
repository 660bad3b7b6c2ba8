/*
 * Reads the picked file as text and runs Vbo.parse on it. Any exception becomes a failed Result.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri

internal class GpsPickerParse(private val ctx: Context, private val uri: Uri) {

    suspend fun parse(): Result<Pair<String, GpsQuality>> = runCatching {
        val text = RaceBoxImport.readText(ctx, uri)
        text to Vbo.parse(text)
    }
}
