/*
 * Maps each id, in order, to its session paired with telemetry built by Runs.data, or null when
 * the session is absent or loading throws.
 */
package com.example.pitbox

import android.content.Context

internal class ExpertCompareLoad(private val ids: List<String>, private val ctx: Context) {

    suspend fun load(): List<Pair<TrackSession, Telemetry>?> = ids.map { id ->
        val s = Repo.session(id) ?: return@map null
        runCatching { TelemetryStore.loadFile(ctx, s.telemetry) }.getOrNull()
            ?.let { s to Runs.data(s, it.data) }
    }
}
