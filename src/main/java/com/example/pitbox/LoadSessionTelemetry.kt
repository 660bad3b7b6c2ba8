package com.example.pitbox

import android.content.Context

/** Reads and parses the session's OBD file. With a known start time the
 *  samples are windowed to the session span, otherwise they are sorted by
 *  timestamp. Any failure yields an empty list. */
internal suspend fun loadSessionTelemetry(
    context: Context,
    session: TrackSession,
): List<Triple<Long, String, Double>> =
    runCatching {
        val list = ObdRec.parse(TelemetryStore.text(context, session.obdFile) ?: "")
        // A start time of zero or less counts as unknown.
        if (session.startedAt > 0L) {
            // For example, start 1000 and duration 500 keep samples within 1000..1500.
            ObdRec.window(
                list,
                session.startedAt,
                session.startedAt + session.durationMs,
            )
        } else {
            // Orders by the timestamp held in each triple's first element.
            list.sortedBy { it.first }
        }
    }.getOrDefault(emptyList())
