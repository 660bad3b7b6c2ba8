/*
 * Drives live sessions through the app's screens and its Android entry points: phone GPS
 * recording, device imports, live lap timing, the countdown alarm, the pause tile, the weather
 * dialog and the pressure checks. runWorker builds WorkerParameters by hand and calls a worker's
 * doWork, and PressureWorker's test uses it. Positions come from ring(), a 150 m circle west of
 * the Magny-Cours point, with a timing line across its east side. Weather answers come from the
 * local weather server that start() launches and clears. Screens that keep ticking are driven by
 * frames() with the Compose clock's auto-advance off, and end() resets the shared objects after
 * each test.
 */
package com.example.pitbox

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs a worker of the app as WorkManager does when its time has come (WorkManager's own runner stays off under Robolectric). */
internal fun <W : androidx.work.CoroutineWorker> runWorker(cls: Class<W>): androidx.work.ListenableWorker.Result = kotlinx.coroutines.runBlocking {
    // One single-thread executor serves both as the worker's background executor and inside its
    // task executor.
    val ex = java.util.concurrent.Executors.newSingleThreadExecutor()
    val p = androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(),
        androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, ex, kotlinx.coroutines.Dispatchers.Default,
        androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(ex), object : androidx.work.WorkerFactory() {
            // The factory is never asked for a worker, because the constructor is called directly
            // below.
            override fun createWorker(c: Context, n: String, w: androidx.work.WorkerParameters) = null },
        { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() })
    // Needs the (Context, WorkerParameters) constructor; doWork suspends inside runBlocking, and
    // its Result is returned.
    cls.getConstructor(Context::class.java, androidx.work.WorkerParameters::class.java)
        .newInstance(RuntimeEnvironment.getApplication(), p).doWork()
}

/** The live session jobs, each from the app's start or from its Android entry. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
class LiveSessionTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * Substring matching lets a text be found inside a longer label, for example a temperature
     * line.
     */
    private fun shows(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    // The screens of a running session tick for ever: the test clock goes by frames, not until idle.
    private fun frames(n: Int = 40) = repeat(n) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
    private fun tap(s: String) {
        try { rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick) }
        catch (e: AssertionError) { throw AssertionError("no « $s » in\n" + rule.onAllNodes(isRoot()).printToString(maxDepth = 60).lines().filter { "Text" in it }.joinToString("\n")) }
        // waitForIdle is only used while the clock auto-advances; otherwise frames() stands in, as
        // idle never comes.
        if (rule.mainClock.autoAdvance) rule.waitForIdle() else frames()
    }
    // A day's row also shows its date when several days share the track's name.
    private fun tapDay(track: String) {
        val rows = rule.onAllNodesWithText(track, substring = true)
        // Takes the last matching node that has a click action; matching texts that cannot be
        // clicked are skipped.
        rows[rows.fetchSemanticsNodes().indexOfLast { SemanticsActions.OnClick in it.config }].performSemanticsAction(SemanticsActions.OnClick)
        if (rule.mainClock.autoAdvance) rule.waitForIdle() else frames()
    }
    private fun until(what: String, ms: Long = 20_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            // On timeout, the failure includes the last 4000 characters of today's RunLog file if
            // one exists.
            check(System.currentTimeMillis() < end) { "waited in vain: $what\n" + RunLog.fileFor(java.time.LocalDate.now()).let { if (it.exists()) it.readText().takeLast(4000) else "" } }
            // Each poll moves one frame and then sleeps 50 ms, so work on other threads can
            // finish.
            frames(1); Thread.sleep(50)
        }
    }

    // Magny-Cours (a circuit of assets/circuits.json); a ring of 150 m west of it, its line across the ring's east side
    private val cLat = 46.8642; private val cLon = 3.1636
    /**
     * About 76 100 m per degree of longitude at 46.86° N.
     */
    private val mLat = 111_320.0; private val mLon = 111_320.0 * cos(Math.toRadians(cLat))
    /**
     * The ring's centre is 0.004° (about 305 m) west of the circuit point. a = 0 is its east
     * point, at cLat.
     */
    private fun ring(a: Double) = (cLat + 150 * sin(a) / mLat) to (cLon - 0.004 + 150 * cos(a) / mLon)
    /**
     * The line runs east–west at cLat, from 130 to 170 m east of the ring's centre, so it
     * straddles the ring's east point at 150 m.
     */
    private val line = listOf(cLat, cLon - 0.004 + 130 / mLon, cLat, cLon - 0.004 + 170 / mLon)

    private fun launch(settles: Boolean = false, check: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        // The check runs with auto-advance off unless settles is true, so tap() and until() step
        // by frames.
        rule.waitForIdle(); rule.mainClock.autoAdvance = settles; check()
    }

    // The app's objects outlive a test in Robolectric's sandbox
    @org.junit.After fun end() {
        Paddock.open.value = null; Dash.open.value = false; PressureAlert.shown.value = null
        // A recording left on would carry over into the next test.
        if (SessionStart.recording) SessionStart.stop(app, emptyList())
    }

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        // Clearing empties readings a previous test registered, so each test sees only its own
        // stations.
        stubs.server.Weather.start(); stubs.server.Weather.clear()
    }

    /** Hourly readings of a station at [lat], [lon] from 6 h before now to 6 h after, air [air]. */
    private fun weatherAround(lat: Double, lon: Double, air: (Int) -> Double) {
        // Readings are keyed on whole UTC hours. The loop gives 61 of them, from 30 h before this
        // hour to 30 h after, with radiation rising from 0 to 600.
        val now = LocalDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0)
        for (h in -30..30) stubs.server.Weather.observe(lat, lon, now.plusHours(h.toLong()), mapOf(
            "temperature_2m" to air(h), "weather_code" to 2.0, "precipitation" to 0.0,
            "wind_speed_10m" to 10.0, "shortwave_radiation" to 300.0 + 10 * h))
    }

    /** A RaceBox export of 250 fixes on the ring, every 500 ms from [t0]. */
    private fun raceBoxFile(t0: Long): android.net.Uri {
        // 25 m/s × 0.5 s = 12.5 m of arc per fix, or 0.0833 rad. 250 fixes cover about 20.8 rad,
        // past 6π.
        val step = 25.0 * 0.5 / 150.0
        val rows = (0 until 250).joinToString("\n") { i ->
            val (la, lo) = ring(i * step)
            "${i + 1},${java.time.Instant.ofEpochMilli(t0 + i * 500L)},$la,$lo,25.0,0.0,0.0,0"
        }
        val f = java.io.File(app.cacheDir, "session.csv")
        // The file has the device header line, then the column line, then one row per fix with an
        // ISO instant.
        f.writeText("Device,RaceBox Mini S\nRecord,Time,Latitude,Longitude,Speed (m/s),GForceX,GForceY,Lap\n$rows\n")
        return android.net.Uri.fromFile(f)
    }

    @Test fun aPhoneGpsSessionStartsAndStopsFromTheStartDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        launch {
            tap(text(R.string.quick_start))
            tap(text(R.string.st_go))
            assertTrue(SessionStart.recording)
            // Android starts the service that PhoneGps asked for
            Robolectric.buildService(PhoneGpsService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            // The fixes are dated from 200 s ago on, 500 ms apart, so the 250 of them end 75 s
            // before now.
            val t0 = System.currentTimeMillis() - 200_000
            val step = 25.0 * 0.5 / 150.0
            for (i in 0 until 250) {
                val (la, lo) = ring(i * step)
                lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = la; longitude = lo; time = t0 + i * 500L; elapsedRealtimeNanos = i * 500_000_000L
                    speed = 25f; accuracy = 4f; bearing = ((Math.toDegrees(i * step) + 90) % 360).toFloat(); altitude = 250.0
                })
            }
            frames()
            // Every simulated fix must reach PhoneGps while the service runs.
            assertEquals(250, PhoneGps.points.intValue)
            tap(text(R.string.st_stop))
            assertFalse(SessionStart.recording)
            // Stopping must stop the same service that was started.
            assertEquals(PhoneGpsService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            // the trace is kept, one line a fix (its reading back for the import goes through a hidden separator)
            assertEquals(250, PhoneGps.recFile(app).readLines().size)
        }
    }

    @Test fun theStartPillWaitsWhenNoTickedSensorCanBeConnected() {
        // a belt ticked but never paired: nothing to connect, so the pill waits
        Prefs.hrAddress = ""
        // Only "hr" is ticked, and with an empty address there is no sensor to connect.
        SessionStart.saveQuickGear(listOf("hr"))
        launch {
            tap(text(R.string.quick_start))
            until("the pill waits") { shows(text(R.string.st_all_wait)) }
        }
    }

    @Test fun aRecordingIsImportedWithLapsOnTheCircuitLineItsWeatherAndThePressureCheck() {
        Prefs.setCircuitLine("fr_magny_cours", line)
        val day = TrackDay(date = java.time.LocalDate.now().toString(), track = "Magny-Cours", circuitId = "fr_magny_cours", lat = cLat, lon = cLon)
        Repo.saveDay(day)
        // the morning's session, in 6 °C; the stand-in's station now says 16 °C
        Repo.saveSession(TrackSession(dayId = day.id, number = 1, startedAt = System.currentTimeMillis() - 4 * 3600_000L,
            weather = SessionWeather(6.0, 1, 0.0, 5.0, Weather.OBSERVED)))
        weatherAround(cLat, cLon) { 16.0 }
        // The file starts 10 min ago and lasts 125 s. Fixes at a = 0, 2π, 4π and 6π cross the line
        // four times, which gives three laps.
        RaceBoxImport.start(raceBoxFile(System.currentTimeMillis() - 600_000), day.id)
        launch {
            until("dialog") { shows(text(R.string.rb_import)) }
            tap(text(R.string.rb_import))
            val s = Repo.sessionsOf(day.id).first { it.source == "racebox" }
            assertEquals(3, s.laps.size)
            // One turn is 2π·150/25 ≈ 37.7 s, or 37 699 ms, with 600 ms of tolerance.
            s.laps.forEach { assertEquals(2 * Math.PI * 150 / 25 * 1000, it.toDouble(), 600.0) }
            until("weather") { Repo.session(s.id)?.weather != null }
            assertEquals(16.0, Repo.session(s.id)!!.weather!!.airC!!, 0.01)
            until("pressure alert") { shows(text(R.string.check_pressures)) }
            // The alert carries the day, the morning's 6 °C and the 16 °C now, which the session's
            // new weather brought.
            assertEquals(PressureAlert.Alert(day.id, 6.0, 16.0), PressureAlert.shown.value)
            tap(text(R.string.dismiss))
            // Dismissing clears the alert that is shown.
            assertEquals(null, PressureAlert.shown.value)
        }
    }

    @Test fun lapsAreTimedLiveOnTheCircuitsLine() {
        // The line moves 0.0001° north, about 11 m. The ring meets it where sin a = 0.074, so the
        // first sample at a = 0 lies before the line.
        val l2 = listOf(cLat + 0.0001, line[1], cLat + 0.0001, line[3])
        Prefs.setCircuitLine("fr_magny_cours", l2)
        val day = TrackDay(date = java.time.LocalDate.now().toString(), circuitId = "fr_magny_cours", lat = cLat, lon = cLon)
        Repo.saveDay(day)
        RbDash.prepare(app, day.id)
        // prepare must find the circuit's saved line for the day, otherwise feed could not time
        // laps.
        assertTrue(RbDash.hasLine)
        val t0 = System.currentTimeMillis()
        // 25 m/s × 0.2 s = 5 m per sample, or 0.0333 rad. 650 samples reach about 21.6 rad and
        // cross the line near 0.074, 2π, 4π and 6π, which gives three laps.
        val step = 25.0 * 0.2 / 150.0
        for (i in 0 until 650) {
            val (la, lo) = ring(i * step)
            RbDash.feed(RbProto.Sample(t0 + i * 200L, 3, true, 12, la, lo, 250.0, 1.0, 25.0, 0.0, 80, false, 0.0, 0.0, 1.0), true)
        }
        val v = RbDash.view.value
        assertEquals(3, v.laps)
        // The last lap must match one turn's 37 699 ms within 300 ms.
        assertEquals(2 * Math.PI * 150 / 25 * 1000, v.lastMs!!.toDouble(), 300.0)
        assertEquals(3, RbDash.lapTimes().size)
    }

    @Test fun whenTheCountdownEndsItsAlarmNotifiesAndTheTileTogglesTheBackup() {
        val sid = newSession(newTrackDay())
        // the paddock's start button
        SessionTimer.start(app, sid)
        assertTrue(SessionTimer.running)
        val am = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        // the alarm's time has come (without moving the sandbox's clock, which outlives the test);
        // WorkManager may have set its own alarm by then
        am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == TimerReceiver::class.java.name }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single { it.channelId == Notifier.CH_TIMER }
        // The notification's tap opens the paddock of this session.
        assertEquals(sid, shadowOf(n.contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_PADDOCK))
        assertFalse(SessionTimer.running)

        val tile = Robolectric.buildService(PauseTile::class.java).create().get()
        // The starting value is read first, so the test holds whichever way sync was left.
        val paused = Prefs.syncPaused
        tile.onStartListening()
        tile.onClick()
        assertEquals(!paused, Prefs.syncPaused)
        // After one click, the subtitle shows the new state: paused if sync was on, on if it was
        // paused.
        assertEquals(text(if (paused) R.string.tile_on else R.string.tile_paused), tile.qsTile.subtitle)
        tile.onClick()
        assertEquals(paused, Prefs.syncPaused)
    }

    @Test fun theDaysWeatherDialogInsertsTheWeatherOfItsPlace() {
        val day = TrackDay(date = java.time.LocalDate.now().toString(), track = "Magny-Cours", lat = cLat, lon = cLon)
        Repo.saveDay(day)
        // a station's day: 8 °C at dawn to 20 °C in the afternoon (local hours at 3° E are UTC)
        val d0 = java.time.LocalDate.now().atStartOfDay()
        // The station sits 0.01° (about 1.1 km) north of the day's place, with air at 8 + h/2 °C.
        for (h in 0..23) stubs.server.Weather.observe(cLat + 0.01, cLon, d0.plusHours(h.toLong()),
            mapOf("temperature_2m" to 8.0 + h / 2.0, "weather_code" to 61.0, "precipitation" to 0.5, "wind_speed_10m" to 12.0))
        Folds.set("day_weather", true)
        launch(settles = true) {
            tap(text(R.string.nav_days)); tapDay("Magny-Cours")
            tap(text(R.string.weather_open))
            until("weather") { shows(text(R.string.sky_rain)) }
            tap(text(R.string.confirm))
            val d = Repo.day(day.id)!!
            // Hours 10 to 17 average 13.5, so the day's air is 8 + 6.75 = 14.75 °C. Rain is 24
            // readings × 0.5 mm = 12 mm.
            assertEquals(8.0 + (10..17).average() / 2.0, d.airTemp!!, 0.06)
            assertEquals("rain", d.sky); assertEquals(12.0, d.rainMm!!, 0.01)
        }
    }

    @Test fun theTrackTemperatureCurveComesFromTheDaysWeather() {
        val day = TrackDay(date = java.time.LocalDate.now().toString(), track = "Magny-Cours", circuitId = "fr_magny_cours",
            lat = cLat, lon = cLon, trackTemps = listOf(TrackTempMeasure(System.currentTimeMillis(), 30.0)))
        Repo.saveDay(day)
        // Air rises by 0.1 °C per hour around now, giving the curve a slope to draw.
        weatherAround(cLat, cLon) { 15.0 + it / 10.0 }
        Folds.set("day_tt", true)
        launch(settles = true) {
            tap(text(R.string.nav_days)); tapDay("Magny-Cours")
            // tt_max is a format string, so only its text before the first placeholder is looked
            // for.
            until("curve") { shows(text(R.string.tt_max).substringBefore("%")) }
        }
    }

    @Test fun theBackgroundPressureCheckNotifiesWhenTheAirHasMoved() {
        // the check reads this hour in the day's hourly weather, which holds 8 to 19 h: the phone's clock is set to 13 h
        val zone = java.util.TimeZone.getDefault()
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(
            java.time.ZoneOffset.ofHours(13 - java.time.LocalTime.now(java.time.ZoneOffset.UTC).hour)))
        // The default zone is restored even when the check fails, since it outlives the test.
        try { pressureCheck() } finally { java.util.TimeZone.setDefault(zone) }
    }

    private fun pressureCheck() {
        // the check looks at the first day of today
        Repo.data.days.filter { it.date == java.time.LocalDate.now().toString() }.forEach { Repo.deleteDay(it.id) }
        val day = TrackDay(date = java.time.LocalDate.now().toString(), track = "Magny-Cours", lat = cLat, lon = cLon)
        Repo.saveDay(day)
        // A session three hours ago at 25 °C, against a station at 9 °C all day, makes the air's
        // change large enough to alert.
        Repo.saveSession(TrackSession(dayId = day.id, number = 1, startedAt = System.currentTimeMillis() - 3 * 3600_000L,
            weather = SessionWeather(25.0, 1, 0.0, 5.0, Weather.OBSERVED)))
        val d0 = java.time.LocalDate.now().atStartOfDay()
        for (h in 0..23) stubs.server.Weather.observe(cLat, cLon, d0.plusHours(h.toLong()), mapOf("temperature_2m" to 9.0))
        // The app is marked not visible, the background case this test names.
        PressureAlert.setVisible(false)
        assertEquals(androidx.work.ListenableWorker.Result.success(), runWorker(PressureWorker::class.java))
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single { it.channelId == PressureAlert.CHANNEL }
        // The notification's text must equal PressureAlert's text for 25 → 9 °C.
        assertEquals(PressureAlert.text(app, PressureAlert.Alert(day.id, 25.0, 9.0)), n.extras.getString("android.text"))
    }
}
