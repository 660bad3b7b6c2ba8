/*
 * Feeds live phone GNSS data into Compose state. start registers a satellite-status callback and 1
 * s "gps" location updates on the main looper, and stop unregisters both and resets every state.
 * The status callback rebuilds sats from each GnssStatus. The location listener updates hz through
 * Sky.Rate and acc from the fix accuracy, then appends a history point pairing the latest
 * used-satellite count with that accuracy. A non-null lm marks the started state, so repeated
 * start calls register only once until stop.
 */
package com.example.pitbox

import android.content.Context
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Satellites + précision du GPS du téléphone, en direct : le téléphone s'abonne au GnssStatus
 * et aux fixes "gps", l'écran lit les états Compose.
 */
object SkyLive {
    private var lm: LocationManager? = null
    val sats: MutableState<List<Sky.Sat>> = mutableStateOf(emptyList())
    val acc: MutableState<Double?> = mutableStateOf(null)
    val hz: MutableDoubleState = mutableDoubleStateOf(0.0)
    val hist: MutableState<List<Sky.Point>> = mutableStateOf(emptyList())
    private val h = Sky.History()
    private val rate = Sky.Rate()

    private val status = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(s: GnssStatus) {
            sats.value = (0 until s.satelliteCount).map { i ->
                Sky.Sat(
                    s.getConstellationType(i), s.getSvid(i), s.getAzimuthDegrees(i),
                    s.getElevationDegrees(i), s.getCn0DbHz(i), s.usedInFix(i)
                )
            }
        }
    }

    private val listener = LocationListener { l ->
        val now = System.currentTimeMillis()
        hz.doubleValue = rate.tick(now)
        // A fix without accuracy clears acc and adds no history point.
        val a = if (l.hasAccuracy()) l.accuracy.toDouble() else null
        acc.value = a
        // Point d'historique : nb sats utilisés + précision à l'instant t.
        if (a != null) hist.value = h.add(Sky.Point(now, sats.value.count { it.used }, a))
    }

    fun start(ctx: Context) {
        if (PhoneGps.granted(ctx) && lm == null) {
            lm = ctx.getSystemService(LocationManager::class.java)
            try {
                lm?.registerGnssStatusCallback(status, Handler(Looper.getMainLooper()))
                lm?.requestLocationUpdates("gps", 1000L, 0f, listener, Looper.getMainLooper())
            } catch (e: Exception) {
                // A failure is only logged, and lm stays set, so start will not retry until stop
                // runs.
                RunLog.w("gps", "Satellites indisponibles : ${e.javaClass.simpleName}")
            }
        }
    }

    fun stop() {
        // This also works when start never ran: with lm null both calls are skipped, and the state
        // is still reset.
        try {
            lm?.unregisterGnssStatusCallback(status)
            lm?.removeUpdates(listener)
        } catch (_: Exception) {
            // arrêt au mieux
        }
        lm = null
        sats.value = emptyList()
        acc.value = null
        hz.doubleValue = 0.0
        hist.value = emptyList()
        h.clear()
        rate.clear()
    }
}
