/*
 * Records a session's track from GPS fixes and averaged accelerometer readings into two files
 * under filesDir. When recording stops, it turns those files into a CSV in the cache directory and
 * hands the CSV to RaceBoxImport for the day given at start. start must come first: it empties
 * both files, resets the counters and the 200 ms bucket, sets state to "on" and launches
 * PhoneGpsService. The service's listeners then call add for each fix and addAcc for each sensor
 * event. add can itself call stop once AutoStop reports no movement, and stop declines to export
 * fewer than 30 points. The composables at the end drive calibration, the auto-stop preference and
 * the start/stop button.
 */
package com.example.pitbox

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.io.File
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Le GPS du téléphone.
 *
 * On enregistre la position (et l'accéléromètre) pendant la session, puis on
 * produit un CSV au format RaceBox et on le donne à RaceBoxImport.
 */
object PhoneGps {

    /** État de la trace, sous forme de chaîne. */
    val state = mutableStateOf("") // "", "on"
    /**
     * Reset by start and raised once per fix in add, whether the fix came from the phone or from
     * ExtGps.
     */
    val points = mutableIntStateOf(0)   // GPS : ~5 Hz
    /**
     * Holds only the latest fix's accuracy, truncated to whole metres, with no averaging.
     */
    val accuracy = mutableIntStateOf(0) // m
    /**
     * Counts lines appended to accFile; PhoneGpsBody shows its accelerometer hint only once this
     * is above zero.
     */
    val accSamples = mutableIntStateOf(0) // accéléro, compté en paquets de 200 ms

    /** Journée à laquelle la trace par défaut sera déposée. */
    var dayId: String = ""
        /**
         * Written only by start, so stop imports into the day the recording began with.
         */
        private set

    const val GOOD_M = 20

    /**
     * Holds one point line per fix; start truncates it and stop reads it back whole.
     */
    fun recFile(ctx: Context) = File(ctx.filesDir, "gps_rec.txt")
    /**
     * Holds one averaged line per 200 ms window; it is truncated and read at the same moments as
     * recFile.
     */
    fun accFile(ctx: Context) = File(ctx.filesDir, "gps_acc.txt")

    fun granted(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun start(ctx: Context, day: String) {
        // A call while already recording is ignored, so a second tap cannot wipe the files
        // mid-session.
        if (state.value == "on" || Expiry.startBlocked()) return
        dayId = day
        recFile(ctx).writeText("")
        accFile(ctx).writeText("")
        // Arrêt auto selon le rythme déjà connu sur le circuit de la journée.
        val circuit = Repo.day(day)?.circuitId ?: ""
        // A day with no circuit gives an empty id, which idleLimit turns into an empty lap list.
        idle = AutoStop(idleLimit(circuit))
        // Must restart at zero because stop compares it with this session's point count.
        extFixes = 0
        points.intValue = 0
        accuracy.intValue = 0
        accSamples.intValue = 0
        // Only the 200 ms file average is cleared here; the 100 ms live fields are left as they
        // are.
        bucketStart = 0; bucketCount = 0; bucketSumX = 0.0; bucketSumY = 0.0; bucketSumZ = 0.0
        // Set before the service starts, because the service reads it in its Bluetooth fallback
        // and clears it when it fails to start.
        state.value = "on"
        ContextCompat.startForegroundService(ctx, Intent(ctx, PhoneGpsService::class.java))
        RunLog.i("gps", "Trace GPS : départ")
        GoProBle.withSession(true)
        PhoneLiveG.reset()
        RbDash.prepare(ctx, day)
    }

    /**
     * Arrête la trace du téléphone, si elle tourne.
     *
     * [until] tronque le tracé à un instant précis : l'arrêt automatique ne sait
     * qu'après coup que le pilote a cessé de rouler.
     */
    fun stop(ctx: Context, until: Long = Long.MAX_VALUE): Boolean {
        // Runs whether or not a recording is active: the service is stopped, useExt and state are
        // cleared, and the files are read as they are.
        ctx.stopService(Intent(ctx, PhoneGpsService::class.java))
        useExt = null
        // Only a running session tells GoProBle it ended, so a repeated call sends no second
        // false.
        if (state.value == "on") GoProBle.withSession(false)
        state.value = ""

        val all = if (recFile(ctx).exists()) recFile(ctx).readLines() else emptyList()
        // Unparseable lines are dropped, and points after until are cut; the default
        // Long.MAX_VALUE keeps them all.
        val pts = all.mapNotNull { PhoneGpsCsv.Point.parse(it) }.filter { it.t <= until }
        // La trace vient du GPS Bluetooth si la majorité des points viennent de lui.
        val usedExt = extFixes > pts.size / 2
        RunLog.i(
            "gps",
            "Trace GPS " + (if (usedExt) "du GPS Bluetooth" else "du téléphone") + " : arrêt, " + pts.size + " point(s)",
        )
        // With under 30 points nothing is exported, and the false result makes PhoneGpsBody show
        // its too-short message.
        if (pts.size < 30) return false

        val all2 = if (accFile(ctx).exists()) accFile(ctx).readLines() else emptyList()
        val accs = all2.mapNotNull { PhoneGpsCsv.Acc.parse(it) }.filter { it.t <= until }
        // The millisecond timestamp in the name gives each export its own file.
        val out = File(ctx.cacheDir, "pitbox-gps-${System.currentTimeMillis()}.csv")
        out.writeText(
            PhoneGpsCsv.build(pts, accs, AccCalib.load(), usedExt) { rot ->
                if (rot.usedCalib) Prefs.accForward = AccCalib.vec(rot.forward)
                RunLog.i("gps", "Accéléromètre recalé sur la voiture" + (if (rot.usedCalib) " (support calibré)" else ""))
            },
        )
        RunLog.i("gps", "Accéléromètre : ${accs.size} mesure(s) de 200 ms")
        // On dépose la trace comme une RaceBox.
        RaceBoxImport.start(Uri.fromFile(out), dayId)
        return true
    }

    /** GPS Bluetooth forcé ou non ; null : selon le réglage de GpsDev. */
    @Volatile
    var useExt: Boolean? = null

    /**
     * Raised by the service for each ExtGps fix and read by stop to label the track.
     */
    @Volatile
    var extFixes = 0

    /**
     * start replaces this with a limit from idleLimit before any fix is fed.
     */
    private var idle = AutoStop(120_000)

    /**
     * Seuil de l'arrêt automatique, à partir de ce qu'on sait du circuit.
     *
     * On reprend les tours déjà enregistrés sur ce circuit et on prend leur durée médiane.
     */
    fun idleLimit(circuitId: String): Long {
        // An empty circuitId matches no day, which leads to limitFor(null).
        val days = Repo.data.days.filter { circuitId.isNotEmpty() && it.circuitId == circuitId }.map { it.id }.toSet()
        val laps = Repo.data.sessions.filter { it.dayId in days }.flatMap { it.laps }.sorted()
        // Sorted laps at index size/2 give the median, or the upper middle for an even count (the
        // third of 4). With no laps, getOrNull yields null.
        return AutoStop.limitFor(laps.getOrNull(laps.size / 2))
    }

    /** Prévient que la trace s'est arrêtée toute seule. */
    private fun notifyAutoStop(ctx: Context) {
        val t = AppLocale.wrap(ctx)
        // Request code 15 with UPDATE_CURRENT reuses one pending intent; tapping the notification
        // brings MainActivity forward.
        val tap = android.app.PendingIntent.getActivity(
            ctx, 15, android.content.Intent(ctx, MainActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = androidx.core.app.NotificationCompat.Builder(ctx, "timer")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.gps_auto_title))
            .setContentText(t.getString(R.string.gps_auto_text))
            .setAutoCancel(true).setContentIntent(tap).build()
        // Id 1401 is separate from the service's 1400; a SecurityException while posting is
        // swallowed.
        try { ctx.getSystemService(android.app.NotificationManager::class.java)?.notify(1401, n) }
        catch (_: SecurityException) {}
    }

    /** On écrit un point par fix. */
    fun add(ctx: Context, l: android.location.Location) {
        // A missing speed or bearing is passed as -1.0 and a missing altitude as null.
        val p = PhoneGpsCsv.Point(
            l.time, l.latitude, l.longitude,
            if (l.hasSpeed()) l.speed.toDouble() else -1.0,
            if (l.hasBearing()) l.bearing.toDouble() else -1.0,
            if (l.hasAltitude()) l.altitude else null,
        )
        // A failed write is ignored while the counter still rises, so points can exceed the lines
        // in the file.
        try { recFile(ctx).appendText(p.line() + "\n") } catch (_: Exception) {}
        points.intValue += 1
        accuracy.intValue = l.accuracy.toInt()
        PhoneLiveG.gps(p)
        // Le panel reçoit aussi la trace, avec les G du téléphone.
        runCatching {
            // runCatching swallows any failure in the live panel so the recording goes on. A
            // negative or missing speed falls back to PhoneLiveG.speedMs, and a missing altitude
            // to 0.0.
            val s = RbGap.live(RbGap.P(
                l.time, l.latitude, l.longitude,
                p.speedMs?.takeIf { it >= 0 } ?: PhoneLiveG.speedMs,
                p.bearing, if (l.hasAltitude()) l.altitude else 0.0,
                l.accuracy.toDouble()), null)
            // The g values come from the phone's live accelerometer, not from the fix.
            RbDash.feed(s.copy(
                gX = PhoneLiveG.long, gY = PhoneLiveG.lat,
            ), true)
        }
        // With the preference off, AutoStop is never fed and never fires.
        if (Prefs.gpsAutoStop && idle.feed(p)) {
            RunLog.i("gps", "Trace arrêtée toute seule : immobile depuis ${idle.limitMs / 60000} min")
            // The cut falls 5 s after the last movement AutoStop saw, dropping the idle tail. The
            // notification appears only if stop actually exported.
            if (stop(ctx, idle.lastMoveT + 5000)) notifyAutoStop(ctx)
        }
    }

    // Moyenne sur 200 ms, pour le fichier.
    private var bucketStart = 0L
    private var bucketSumX = 0.0
    private var bucketSumY = 0.0
    private var bucketSumZ = 0.0
    /**
     * Each window gets at least the sample that opened it before the check, so count is never zero
     * when dividing.
     */
    private var bucketCount = 0

    // Moyenne sur 100 ms, pour l'affichage en direct.
    private var liveStart = 0L
    private var liveSumX = 0.0
    private var liveSumY = 0.0
    private var liveSumZ = 0.0
    private var liveCount = 0

    /**
     * Each sample feeds two independent averages: a 100 ms one for the live display and a 200 ms
     * one written to accFile. t is wall-clock milliseconds from the service.
     */
    fun addAcc(ctx: Context, t: Long, x: Float, y: Float, z: Float) {
        // Zero marks an empty window, so the first sample after a reset opens it.
        if (liveStart == 0L) liveStart = t
        liveSumX += x; liveSumY += y; liveSumZ += z; liveCount++
        if (t - liveStart >= 100) {
            // The dashboard receives new g values only when PhoneLiveG.acc returns true.
            if (PhoneLiveG.acc(liveSumX / liveCount, liveSumY / liveCount, liveSumZ / liveCount, 0.01))
                RbDash.phoneG(PhoneLiveG.long, PhoneLiveG.lat)
            // The closing sample counts in this window; the next window starts at its time with
            // empty sums.
            liveStart = t; liveSumX = 0.0; liveSumY = 0.0; liveSumZ = 0.0; liveCount = 0
        }
        if (bucketStart == 0L) bucketStart = t
        bucketSumX += x; bucketSumY += y; bucketSumZ += z
        bucketCount++
        if (t - bucketStart >= 200) {
            // Horodaté au milieu de la fenêtre.
            val a = PhoneGpsCsv.Acc(bucketStart + (t - bucketStart) / 2, bucketSumX / bucketCount, bucketSumY / bucketCount, bucketSumZ / bucketCount)
            try { accFile(ctx).appendText(a.line() + "\n") } catch (_: Exception) {}
            accSamples.intValue++
            bucketStart = t
            bucketSumX = 0.0; bucketSumY = 0.0; bucketSumZ = 0.0; bucketCount = 0
        }
    }
}

/** Card for calibrating the phone's accelerometer and toggling the GPS auto-stop. */
@Composable
fun PhoneSensorsCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Disables the button while a measurement runs.
    var busy by remember { mutableStateOf(false) }
    var res by remember { mutableStateOf<AccCalib.Still?>(null) }
    // Starts true if a gravity vector was saved earlier.
    var done by remember { mutableStateOf(Prefs.accGravity.isNotEmpty()) }
    var auto by remember { mutableStateOf(Prefs.gpsAutoStop) }
    PCard {
        CardTitle(stringResource(R.string.acc_title))
        HintText(stringResource(R.string.acc_intro))
        if (done) HintText(stringResource(R.string.acc_calibrated))
        PButton(
            stringResource(if (busy) R.string.acc_measuring else R.string.acc_calibrate),
            {
                busy = true
                // Runs in the composition's scope, so leaving the screen cancels the measurement.
                scope.launch {
                    val r = AccCalib.measure(ctx)
                    res = r
                    busy = false
                    // Only keep a measurement taken while the phone was held still enough
                    if (r != null && r.shake <= 0.35) {
                        AccCalib.save(r)
                        done = true
                    }
                }
            },
            Modifier.fillMaxWidth(),
            !busy
        )
        // Shows the latest attempt, including one too shaky to save.
        res?.let { still ->
            if (still.shake <= 0.35) {
                GommeMsg(stringResource(R.string.acc_ok, still.tiltDeg.toInt()), Mood.HAPPY)
            } else {
                GommeMsg(stringResource(R.string.acc_shaky))
            }
        }
        HintText(stringResource(R.string.acc_forward_hint))
        SwitchRow(
            stringResource(R.string.gps_auto_switch),
            auto,
            {
                auto = it
                // add reads this preference on every fix, so the switch also affects a recording
                // already running.
                Prefs.gpsAutoStop = it
            },
            stringResource(R.string.gps_auto_hint)
        )
    }
}

@Composable
fun PhoneGpsCard(dayId: String) {
    PCard {
        CardTitle(stringResource(R.string.gps_title))
        PhoneGpsBody(dayId)
    }
}

@Composable
fun PhoneGpsBody(dayId: String) {
    val ctx = LocalContext.current
    // Read so that permission changes trigger a recomposition
    AppPermissions.tick.intValue
    var refused by remember { mutableStateOf(false) }
    var tooShort by remember { mutableStateOf(false) }
    var sky by remember { mutableStateOf(false) }
    if (sky) SatelliteDialog(SkySource.PHONE) { sky = false }
    // Only fine location starts recording; coarse alone counts as refused. Bumping tick makes
    // permission readers recompose.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            refused = false
            // Repeats the reset done on the direct start path below.
            SessionStart.goproInGear = null
            PhoneGps.start(ctx, dayId)
        } else {
            refused = true
        }
        AppPermissions.tick.intValue++
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HintText(stringResource(R.string.gps_intro))
        // These state reads make the block recompose as the service updates the counters.
        if (PhoneGps.state.value == "on") {
            Text(
                stringResource(R.string.gps_recording, PhoneGps.points.intValue, PhoneGps.accuracy.intValue),
                modifier = Modifier.clickable { sky = true },
                fontWeight = FontWeight.SemiBold
            )
            if (PhoneGps.accSamples.intValue > 0) HintText(stringResource(R.string.gps_acc_on))
            HintText(stringResource(R.string.gps_keep))
            // A false result from stop (under 30 points) shows the too-short message.
            PButton(stringResource(R.string.gps_stop), { tooShort = !PhoneGps.stop(ctx) }, Modifier.fillMaxWidth())
        } else {
            PButton(
                stringResource(R.string.gps_start),
                {
                    tooShort = false
                    if (PhoneGps.granted(ctx)) {
                        SessionStart.goproInGear = null
                        PhoneGps.start(ctx, dayId)
                    } else {
                        // This path is reached only when fine location is missing; recording then
                        // starts from the result handler above.
                        ask.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    }
                },
                Modifier.fillMaxWidth()
            )
        }
        PSecondaryButton(stringResource(R.string.sky_open), { sky = true }, Modifier.fillMaxWidth())
        if (refused) GommeMsg(stringResource(R.string.gps_refused))
        if (tooShort) GommeMsg(stringResource(R.string.gps_too_short), Mood.IMPATIENT)
    }
}
