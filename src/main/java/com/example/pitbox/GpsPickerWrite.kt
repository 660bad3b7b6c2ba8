/*
 * Writes the text to the file that TelemetryStore.file gives for this name.
 */
package com.example.pitbox

import android.content.Context

internal class GpsPickerWrite(private val ctx: Context, private val name: String, private val text: String) {

    suspend fun write() {
        TelemetryStore.file(ctx, name).writeText(text)
    }
}
