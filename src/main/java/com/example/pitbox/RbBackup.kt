package com.example.pitbox

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Relais du GPS du téléphone pendant un enregistrement RaceBox : ses positions sont gardées pour
 * combler les trous de la trace (RbGap), et le relais est signalé tant que la RaceBox se tait.
 */
@SuppressLint("MissingPermission")
object RbBackup {
    /** La RaceBox n'a rien envoyé depuis plus de RbGap.GAP_MS : le téléphone prend le relais. */
    val active = mutableStateOf(false)

    private val pts = ArrayList<RbGap.P>()
    @Volatile private var lastSample = 0L
    private var lm: LocationManager? = null
    private var watch: Job? = null

    private val listener = LocationListener { l ->
        val p = RbGap.P(
            l.time, l.latitude, l.longitude,
            if (l.hasSpeed()) l.speed.toDouble() else 0.0,
            if (l.hasBearing()) l.bearing.toDouble() else 0.0,
            if (l.hasAltitude()) l.altitude else 0.0,
            // Without an accuracy the fix is kept but RbGap will not use it (50 m or worse).
            if (l.hasAccuracy()) l.accuracy.toDouble() else 99.0,
        )
        synchronized(pts) { pts.add(p) }
    }

    /** Départ d'un enregistrement : positions du téléphone chaque seconde, guet du silence de la RaceBox. */
    fun begin(ctx: Context) {
        end(ctx)
        if (!PhoneGps.granted(ctx)) {
            RunLog.w("rbble", "Relais GPS du téléphone impossible : position refusée")
            return
        }
        lastSample = System.currentTimeMillis()
        try {
            lm = ctx.getSystemService(LocationManager::class.java)
            lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            RunLog.w("rbble", "Relais GPS du téléphone impossible : ${e.javaClass.simpleName}")
            lm = null
            return
        }
        watch = PitBoxApp.scope.launch {
            while (isActive) {
                delay(1000)
                val silent = System.currentTimeMillis() - lastSample > RbGap.GAP_MS
                if (silent != active.value) {
                    active.value = silent
                    RunLog.i("rbble", if (silent) "RaceBox muette : le GPS du téléphone prend le relais" else "RaceBox revenue")
                }
            }
        }
    }

    /** Une mesure de la RaceBox vient d'arriver. */
    fun onSample() {
        lastSample = System.currentTimeMillis()
    }

    /** Fin de l'enregistrement : rend les positions du téléphone, dans l'ordre reçu. */
    fun end(ctx: Context): List<RbGap.P> {
        watch?.cancel(); watch = null
        runCatching { lm?.removeUpdates(listener) }
        lm = null
        active.value = false
        return synchronized(pts) { pts.toList().also { pts.clear() } }
    }
}
