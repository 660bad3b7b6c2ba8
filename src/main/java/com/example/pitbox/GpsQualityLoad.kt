/*
 * Loads GPS quality from the telemetry file. If that name is empty or yields null, it falls back
 * to gpsFile.
 */
package com.example.pitbox

import android.content.Context

internal class GpsQualityLoad(private val s: TrackSession, private val ctx: Context) {

    suspend fun load(): GpsQuality? =
        s.telemetry.takeIf { it.isNotEmpty() }?.let { TelemetryStore.loadGps(ctx, it) }
            ?: s.gpsFile.takeIf { it.isNotEmpty() }?.let { TelemetryStore.loadGps(ctx, it) }
}
