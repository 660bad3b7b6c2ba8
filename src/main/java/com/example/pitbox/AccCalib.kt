package com.example.pitbox

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.Collections
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Calibrage de l'accéléromètre du téléphone : mesure, sur demande, la
 * direction de la gravité dans le repère du téléphone et l'enregistre
 * comme calage du jour.
 */
object AccCalib {

    /** Durée du relevé téléphone. */
    const val MEASURE_MS = 5000

    /** Secousse maximale acceptée sur le relevé — au-delà, l'appareil a bougé, la mesure est rejetée. */
    const val MAX_SHAKE = 0.35

    fun vec(a: DoubleArray) = a.joinToString(";")

    /**
     * Returns null unless exactly three numbers parse. It reads the format that vec writes.
     */
    private fun parse(s: String): DoubleArray? =
        s.split(';').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 3 }?.toDoubleArray()

    /** Calage stocké (null pour une valeur absente ou invalide). */
    fun load(): PhoneGpsCsv.Calib = PhoneGpsCsv.Calib(parse(Prefs.accGravity), parse(Prefs.accForward))

    /**
     * Le relevé résumé : direction de la gravité (moyenne), secousse
     * (écart type), inclinaison (angle de la gravité avec le Z local),
     * ou null si moins de 20 échantillons.
     */
    fun still(samples: List<DoubleArray>): Still? {
        // Fewer than 20 samples gives null, which calibrateNow treats as a failed calibration.
        if (samples.size < 20) return null
        val g = DoubleArray(3)
        for (i in 0..2) g[i] = samples.sumOf { it[i] } / samples.size
        var varSum = 0.0
        // Shake is the RMS distance of the samples from the mean. Half at z=9.5 and half at z=10.1
        // give mean 9.8 and shake 0.3, which is under MAX_SHAKE.
        for (v in samples) for (i in 0..2) { val d = v[i] - g[i]; varSum += d * d }
        return Still(g, sqrt(varSum / samples.size), PhoneGpsCsv.angle(g, doubleArrayOf(0.0, 0.0, 1.0)))
    }

    data class Still(val gravity: DoubleArray, val shake: Double, val tiltDeg: Double)

    /** Vrai pendant un relevé en cours. */
    val busy = mutableStateOf(false)
    /** Résultat du dernier calibrage (null = pas encore tenté). */
    val lastOk = mutableStateOf<Boolean?>(null)
    /** Avancement du relevé en cours [0..1] pour la barre du bouton (0 au repos). */
    val progress = mutableFloatStateOf(0f)

    /** Relève l'accéléromètre de l'appareil pendant MEASURE_MS (appareil immobile). */
    suspend fun measure(ctx: Context, onProgress: (Float) -> Unit = {}): Still? {
        // A missing sensor service or accelerometer returns null, which counts as a failed
        // calibration.
        val sm = ctx.getSystemService(SensorManager::class.java) ?: return null
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return null
        // Synchronized so the copy taken at the end does not overlap a sensor callback.
        val samples = Collections.synchronizedList(mutableListOf<DoubleArray>())
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                samples.add(doubleArrayOf(e.values[0].toDouble(), e.values[1].toDouble(), e.values[2].toDouble()))
            }
            override fun onAccuracyChanged(s: Sensor?, a: Int) {}
        }
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
        var waited = 0
        // Progress is reported every 100 ms. The loop runs 50 ticks, so sampling lasts at least
        // MEASURE_MS.
        while (waited < MEASURE_MS) { kotlinx.coroutines.delay(100); waited += 100; onProgress(SessionStart.calibProgress(waited, MEASURE_MS)) }
        sm.unregisterListener(listener)
        return still(samples.toList())
    }

    /** Vrai si le dernier calibrage date d'aujourd'hui. */
    val calibratedToday: Boolean
        get() = calibratedOn(Prefs.str("acc_calib_day"), java.time.LocalDate.now().toString())

    /** Vrai si day n'est pas vide et vaut today. */
    fun calibratedOn(day: String, today: String) = day.isNotEmpty() && day == today

    /** Enregistre le relevé comme calage du jour. */
    fun save(r: Still) {
        Prefs.accGravity = vec(r.gravity)
        Prefs.accForward = ""   // efface l'axe avant enregistré auparavant
        val today = java.time.LocalDate.now().toString()
        Prefs.putStr("acc_calib_day", today)
        // heure du calibrage (HH:mm)
        Prefs.putStr("acc_calib_at", java.time.LocalTime.now().withNano(0).toString().take(5))
        RunLog.i("gps", "Support calibré (inclinaison ${r.tiltDeg.toInt()}°)")
    }

    /**
     * Le bouton : mesure le calage du téléphone et l'enregistre si
     * l'appareil est resté assez immobile (secousse <= MAX_SHAKE).
     */
    fun calibrateNow(ctx: Context) {
        if (busy.value) return   // un seul relevé à la fois
        busy.value = true
        lastOk.value = null
        progress.floatValue = 0f
        PitBoxApp.scope.launch(Dispatchers.Main) {
                // runCatching turns a failed measurement into null, so busy and progress are reset
                // and the attempt counts as failed.
                val r = runCatching { measure(ctx) { progress.floatValue = it } }.getOrNull()
                busy.value = false
                progress.floatValue = 0f
                if (r != null && r.shake <= MAX_SHAKE) { save(r); lastOk.value = true }
                else { lastOk.value = false; RunLog.w("gps", "Calibrage du téléphone raté : il bouge ou vibre trop") }
            }
    }
}
