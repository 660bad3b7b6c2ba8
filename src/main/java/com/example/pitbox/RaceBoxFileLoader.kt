package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads a session's RaceBox file off the main thread into [fileState] and clears
// [loadingState] when done.
suspend fun loadRaceBoxFile(
ctx: Context, s: TrackSession,
fileState: MutableState<RaceBoxFile?>,
loadingState: MutableState<Boolean>
) {
// The file is read on the IO dispatcher, and both state writes run after returning to the caller's
// context.
val f = withContext(Dispatchers.IO) {
    TelemetryStore.loadFile(ctx, s.telemetry)
}
fileState.value = f
loadingState.value = false
}
