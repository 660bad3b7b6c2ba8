/*
 * Foreground service that keeps the location and accelerometer listeners alive while a track is
 * recorded. It forwards each fix to PhoneGps.add and each sensor event to PhoneGps.addAcc.
 * onStartCommand promotes it to a location foreground service, picks Bluetooth or phone GPS, then
 * registers the accelerometer. If promotion fails or permission is missing, it clears
 * PhoneGps.state so the UI leaves its recording view.
 */
package com.example.pitbox

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/** Tient le GPS du téléphone vivant écran éteint, le temps d'une session. */
class PhoneGpsService : Service() {

    private var lm: LocationManager? = null
    private var sm: SensorManager? = null
    /**
     * The same listener instance is registered and later removed in onDestroy.
     */
    private val listener = LocationListener { PhoneGps.add(this, it) }
    private val sensorCb = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            // `timestamp` est monotone (écoulé) et on en veut du mur : on décale.
            val now = System.currentTimeMillis() - (SystemClock.elapsedRealtimeNanos() - e.timestamp) / 1_000_000
            PhoneGps.addAcc(this@PhoneGpsService, now, e.values[0], e.values[1], e.values[2])
        }
        override fun onAccuracyChanged(sensor: android.hardware.Sensor?, accuracy: Int) = Unit
    }
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val ctx = AppLocale.wrap(this)
        // Request code 14 differs from the auto-stop notification's 15.
        val open = PendingIntent.getActivity(this, 14,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "sync")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(ctx.getString(R.string.gps_notif_title))
            .setContentText(ctx.getString(R.string.gps_notif_text))
            .setOngoing(true).setContentIntent(open).build()
        try {
            // Promoted with id 1400 as a location-type service; if this throws, state is cleared
            // and the service stops without a restart.
            ServiceCompat.startForeground(this, 1400, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } catch (e: Exception) {
            RunLog.w("gps", "Trace GPS impossible à lancer : ${e.javaClass.simpleName}")
            PhoneGps.state.value = ""
            stopSelf(); return START_NOT_STICKY
        }
        // Without fine location, the service clears state and stops before registering anything.
        if (!PhoneGps.granted(this)) {
            RunLog.w("gps", "Position refusée")
            PhoneGps.state.value = ""; stopSelf(); return START_NOT_STICKY
        }
        lm = getSystemService(LocationManager::class.java)

        // Source choisie pour la trace, sinon celle du réglage.
        val ext = PhoneGps.useExt ?: (GpsDev.kind == "extgps")
        // Bluetooth needs a stored address; without one the phone GPS is used even when Bluetooth
        // was asked for.
        if (ext && ExtGps.address.isNotBlank()) {
            RunLog.i("gps", "Trace avec le GPS Bluetooth « ${ExtGps.deviceName} »")
            // Each Bluetooth fix is counted in extFixes before add, and stop uses that count to
            // label the track.
            ExtGps.start(this, onFix = { PhoneGps.extFixes++; PhoneGps.add(this, it) }, onGiveUp = {
                // GPS Bluetooth perdu pendant la trace : le GPS du téléphone prend le relais.
                if (PhoneGps.state.value == "on") {
                    RunLog.w("gps", "GPS Bluetooth injoignable : le GPS du téléphone prend le relais")
                    phoneGps()
                }
            })
        } else phoneGps()
        sm = getSystemService(SensorManager::class.java)
        val acc = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // A missing sensor or failed registration is only logged; recording continues with GPS
        // fixes and no accelerometer lines.
        if (acc == null || sm?.registerListener(sensorCb, acc, SensorManager.SENSOR_DELAY_GAME) != true) RunLog.w("gps", "Pas d'accéléromètre sur ce téléphone")
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    /** Le GPS du téléphone, tout simplement. Appelé aussi en repli si le GPS Bluetooth tombe. */
    private fun phoneGps() {
        // Failures here are logged, and the service keeps running without phone fixes.
        try {
            // Un fix toutes les 200 ms, sans distance minimale.
            lm?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200L, 0f, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            RunLog.w("gps", "GPS indisponible : ${e.javaClass.simpleName}")
        }
    }

    override fun onDestroy() {
        // Called even when Bluetooth was never started.
        ExtGps.stop()
        try { lm?.removeUpdates(listener) } catch (_: Exception) {}
        try { sm?.unregisterListener(sensorCb) } catch (_: Exception) {}
        super.onDestroy()
    }
}
