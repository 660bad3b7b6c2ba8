package com.example.pitbox

import android.content.Context

// Loads a session's telemetry into a RaceBoxFile.
suspend fun loadSessionFile(ctx: Context, s: TrackSession): RaceBoxFile? =
TelemetryStore.loadFile(ctx, s.telemetry)
