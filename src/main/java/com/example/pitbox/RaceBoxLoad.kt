/*
 * Loads this session's telemetry file, with no error handling here.
 */
package com.example.pitbox

import android.content.Context

internal class RaceBoxLoad(private val ctx: Context, private val s: TrackSession) {

    suspend fun load() = TelemetryStore.loadFile(ctx, s.telemetry)
}
