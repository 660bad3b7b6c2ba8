package stubs.devices

import android.content.Context
import android.location.Location
import android.location.LocationManager
import org.robolectric.Shadows.shadowOf

/**
 * The phone's own GNSS receiver, played through Robolectric's ShadowLocationManager: location on, GPS provider
 * enabled, and each fix handed to the app's location listeners as the GPS provider would. The listeners run on their
 * looper: the caller idles it.
 */
class PhoneGnss(ctx: Context) {
    private val lm = ctx.getSystemService(LocationManager::class.java)

    init {
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    private var first = -1L
    private val bootNanos = android.os.SystemClock.elapsedRealtimeNanos()

    /** One fix; its elapsed-realtime stamp follows its GNSS time, as the receiver's clock would. */
    fun fix(utcMs: Long, lat: Double, lon: Double, speedMs: Double, bearingDeg: Double, accuracyM: Float = 4f) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            time = utcMs; latitude = lat; longitude = lon; speed = speedMs.toFloat(); bearing = bearingDeg.toFloat()
            altitude = 150.0; accuracy = accuracyM
            if (first < 0) first = utcMs
            elapsedRealtimeNanos = bootNanos + (utcMs - first) * 1_000_000
        })
    }
}
