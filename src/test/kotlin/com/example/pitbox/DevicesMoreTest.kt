package com.example.pitbox

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.address.NasAddress
import java.io.File
import okhttp3.RequestBody.Companion.toRequestBody
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import stubs.devices.CtekCharger
import stubs.devices.Elm327
import stubs.devices.PhoneGnss
import stubs.devices.RaceBoxMini

/** Device jobs beside DevicesTest: OBD car check and trace, CTEK in the background, calibrations, engine curve, KAIROS. */
@RunWith(PitBoxTestRunner::class)
class DevicesMoreTest {
    /**
     * An empty compose rule launches no activity, so screen starts its own ComponentActivity and
     * the rule finds the composition that activity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    private fun until(ms: Long = 15_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Waits up to ms for any node whose text contains text. On timeout waitUntil throws, which is
     * how callers assert that a message is shown.
     */
    private fun seen(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the text first, then clicks the first exact match through its semantics action. It
     * waits for idle afterwards so the next check sees the recomposed screen.
     */
    private fun click(text: String) {
        seen(text)
        rule.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * ActivityScenario can launch ComponentActivity only once the package manager knows it.
     * Content is set inside onActivity on the main thread, block gets the activity only after
     * composition settles, and use closes the scenario when block returns.
     */
    private fun screen(content: @Composable () -> Unit, block: (ComponentActivity) -> Unit) {
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { sc ->
            var a: ComponentActivity? = null
            sc.onActivity { it.setContent { content() }; a = it }
            rule.waitForIdle()
            block(a!!)
        }
    }

    private fun raceBox(address: String) = RaceBoxMini(address).apply {
        Prefs.rbLinkOn = true
        RaceBoxImport.pending.value = null
        install()
        RaceBoxBle.connect(app, address)
        until { RaceBoxBle.state.value == "connected" && subscribed(RaceBoxMini.TX) }
    }

    @Before fun setUp() {
        // A zero animator scale makes animations finish at once, so waits on text don't depend on
        // animation time.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // Grants the runtime permissions the Bluetooth and location code checks. Together with the
        // BLE system feature set below, the app's support checks pass on the shadows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /**
     * The reader is linked to clio while the day belongs to mx5, so the start dialog must question
     * the link, and choosing to link it here moves the reader to mx5.
     */
    @Test fun obdReaderOfAnotherCarIsQuestionedAndItsTraceAttachedToTheRaceBoxSession() {
        val clio = Car(name = "Clio").also { Repo.saveCar(it) }
        val mx5 = Car(name = "MX-5").also { Repo.saveCar(it) }
        val day = TrackDay(date = LocalDate.now().toString(), track = "Obd", carId = mx5.id).also { Repo.saveDay(it) }
        // The stub answers PID 0C with the same two bytes as in DevicesTest, and this test's
        // summary later reports them as a 1726 maximum. pair() makes the stub a bonded device.
        val elm = Elm327("00:1D:A5:68:98:77").apply { car["0C"] = byteArrayOf(0x1A, 0xF8.toByte()); pair() }.address
        Prefs.obdAddress = elm
        ObdKnown.remember(elm, "OBDII")
        // link takes and returns the list, so its result has to be assigned back to ObdKnown.list.
        ObdKnown.list = ObdKnown.link(ObdKnown.list, elm, clio.id)
        Obd.connect(app, elm)
        // Waiting for an rpm value, not just the connected state, ensures live polling runs before
        // the dialog opens and the recording starts.
        until { Obd.state.value == "connected" && Obd.values["rpm"] != null }
        // the start screen asks about the reader linked to the Clio on the MX-5's day
        screen({ SessionStartDialog(day.id) {} }) {
            seen("est lié à Clio")
            click(app.getString(R.string.obdk_link_here))
        }
        // After the click, the reader's single entry carries mx5's id instead of clio's.
        assertEquals(mx5.id, ObdKnown.list.single { it.address == elm }.carId)
        // a RaceBox session recorded while the OBD trace runs gets the trace and its summary
        // (the phone GPS's own recording can't be read back: PhoneGpsCsv.Point.parse splits on a hidden separator)
        val box = raceBox("D4:22:00:00:00:32")
        RbRecorder.start(app, day.id)
        Thread.sleep(1500)
        val t0 = System.currentTimeMillis() - 100_000
        // 800 fixes 125 ms apart cover 100 s, on a small loop around 46.05, 1.05 at 25 m/s heading
        // 90. The last fix is stamped t0 + 799 × 125 = now − 125 ms.
        for (i in 0 until 800) box.live(RaceBoxMini.Fix(t0 + i * 125L, 46.05 + Math.sin(i / 96.0) / 371, 1.05 + Math.cos(i / 96.0) / 258, 25.0, 90.0))
        RbRecorder.stop(app)
        until { RaceBoxImport.pending.value != null }
        until { ObdRec.dir(app).listFiles()!!.any { it.readLines().size > 3 } }   // closed when the recording ends
        // pending is cleared right after it is read, so no later wait mistakes this import for its
        // own.
        val p = RaceBoxImport.pending.value!!.also { RaceBoxImport.pending.value = null }
        // The read runs inside runBlocking, and getOrThrow turns a failed read into a test
        // failure.
        val (text, f) = kotlinx.coroutines.runBlocking { readRaceBoxImport(app, p) }.getOrThrow()
        // commit files the session under mx5's id and returns the day id, whose single session is
        // then checked.
        val s = Repo.sessionsOf(RaceBoxImport.commit(app, text, f, p.second, mx5.id, null, null)).single()
        assertEquals(s.id + ".obd.csv", s.obdFile)
        // The summary in setup["obd"] comes from the attached trace, so its maximum reflects the
        // rpm the stub answered throughout.
        assertTrue(s.setup["obd"]!!.contains("régime maxi 1726"))
        Obd.disconnect(); RaceBoxBle.disconnect()
    }

    /** CtekBg reads the hour with LocalTime.now (real wall clock, default zone): the zone sets it. */
    private fun localHour(h: Int) = TimeZone.setDefault(TimeZone.getTimeZone(
        ZoneOffset.ofHours(((h - java.time.LocalTime.now(ZoneOffset.UTC).hour) % 24 + 36) % 24 - 12)))

    /**
     * Wakes the same charger twice: at local 02:00 the worker must not even try, and at 12:00 it
     * reads and stores the measure.
     */
    @Test fun ctekSeenInRangeIsReadInTheBackgroundByTheWorkerExceptAtNight() {
        val zone = TimeZone.getDefault()
        // The car keeps its code with dashes and in lower case, while the stub holds the bare
        // upper-case form. A successful read therefore depends on the app matching the two forms.
        val car = Car(name = "Zoé", ctekCode = "ab12-cd34-ef", ctekMac = "C7:E7:12:34:56:99").also { Repo.saveCar(it) }
        CtekCharger(car.ctekMac, code = "AB12CD34EF").apply { volts = 12.71f; celsius = 9f }.install()
        // Builds the broadcast a BLE scan would deliver to CtekScanReceiver: the receiver's action
        // and one ScanResult for the charger's address at −60 dBm, with no scan record.
        val seen = Intent(app, CtekScanReceiver::class.java).setAction(CtekBg.ACTION).putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
            arrayListOf(ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(car.ctekMac), null, -60, 0L)))
        val wm = WorkManager.getInstance(app)
        // One background cycle: the receiver runs on the idled looper and enqueues a one-time
        // CtekWorker. That work is found by its tag among the unfinished, non-periodic work, and
        // single fails if there are none or several.
        fun wake() {
            app.sendBroadcast(seen)
            shadowOf(Looper.getMainLooper()).idle()
            // what the system's job scheduler does with the enqueued work (as work-testing's driver does)
            val id = wm.getWorkInfosByTag(CtekWorker::class.java.name).get().single { !it.state.isFinished && it.periodicityInfo == null }.id
            // Starts the work directly through the processor on WorkManager's task thread, with
            // generation 0. The waits then cover both the work ending and Ctek clearing its busy
            // flag.
            WorkManagerImpl.getInstance(app).run { workTaskExecutor.executeOnTaskThread { processor.startWork(StartStopToken(WorkGenerationalId(id.toString(), 0))) } }
            until { wm.getWorkInfoById(id).get()!!.state.isFinished }
            until { Ctek.busy.value == null }
        }
        // The default time zone is process-wide, so finally restores it even when an assertion
        // fails.
        try {
            // The zone is chosen so that LocalTime.now reads 02:00. With UTC at 14:00, (2 − 14) %
            // 24 = −12; adding 36 gives 24, mod 24 gives 0, minus 12 gives UTC−12. Results always
            // stay within −12..+11 hours.
            localHour(2)
            wake()
            // A last-try time of zero shows the worker skipped the night without attempting a
            // read.
            assertEquals(0L, Ctek.lastTryAt(car.id))
            localHour(12)
            wake()
            // WorkManager stays from the first test of the JVM: the worker's context is that test's application
            val ctx = WorkManagerImpl.getInstance(app).applicationContext
            // Readings are loaded through the worker's own context, so the check looks where the
            // worker wrote.
            until { Ctek.load(ctx, car.id).isNotEmpty() }
            assertEquals(12.71f, Ctek.load(ctx, car.id).single().v, 0.001f)
        } finally { TimeZone.setDefault(zone) }
    }

    /**
     * Covers calibration from a still box, drift detection after two stops with the opposite tilt,
     * and phone fixes filling a gap in the box's recording.
     */
    @Test fun raceBoxIsCalibratedWarnsOfDriftAndThePhoneFillsItsSilence() {
        Prefs.putStr("rb_calib_" + LocalDate.now(), "")
        val day = TrackDay(date = LocalDate.now().toString(), track = "Rb").also { Repo.saveDay(it) }
        val box = raceBox("D4:22:00:00:00:31")
        // A still fix is stamped now with speed 0, the given forward g and a fixed vertical g of
        // 0.985.
        fun still(gx: Double) = box.live(RaceBoxMini.Fix(System.currentTimeMillis(), 46.0, 1.0, 0.0, 0.0, gX = gx, gZ = 0.985))
        // calibration: the box stands still, tilted 10° forward
        RbRecorder.calibrate()
        // 130 still samples at gX 0.17 and gZ 0.985 give atan(0.17 / 0.985) ≈ 9.8°, inside the
        // 0.5° tolerance around 10.
        repeat(130) { still(0.17) }
        until { !RbRecorder.calibBusy.value }
        assertEquals(10.0, RbRecorder.calibResult.value!!.tiltDeg, 0.5)
        // The first vector of today's stored calibration keeps the raw gX.
        assertEquals(0.17, RbCalib.today()!!.first[0], 0.001)
        // two clean stops tilted the other way: the box has moved
        repeat(2) {
            // Each stop starts with one moving fix at 10 m/s, followed by about 106 still fixes
            // over 5.3 s at gX −0.17, the mirror of the calibrated tilt.
            box.live(RaceBoxMini.Fix(System.currentTimeMillis(), 46.0, 1.0, 10.0, 0.0))
            val end = System.currentTimeMillis() + 5_300
            while (System.currentTimeMillis() < end) { still(-0.17); Thread.sleep(50) }
        }
        // After two such stops the alert is raised, and ignoreDrift clears it at once.
        assertTrue(RbRecorder.driftAlert.value)
        RbRecorder.ignoreDrift()
        assertTrue(!RbRecorder.driftAlert.value)
        // recording: the box falls silent for 30 s, the phone's positions fill the hole
        val gnss = PhoneGnss(app)
        RbRecorder.start(app, day.id)
        // All fixes are stamped a minute in the past. The box sends 8 fixes 125 ms apart from t
        // and again from t + 32 s, leaving about 30 s with nothing from it.
        val t = System.currentTimeMillis() - 60_000
        fun burst(from: Long) = (0 until 8).forEach { box.live(RaceBoxMini.Fix(from + it * 125L, 46.0 + it * 1e-5, 1.0, 25.0, 0.0)) }
        burst(t)
        (0..30).forEach { gnss.fix(t + 1_500 + it * 1000L, 46.0001 + it * 2.5e-4, 1.0, 25.0, 0.0) }
        // The 31 phone fixes, one per second from t + 1.5 s to t + 31.5 s, lie inside the hole.
        // The waits see the backup switch on during the gap and off once the box speaks again.
        until { RbBackup.active.value }
        burst(t + 32_000)
        until { !RbBackup.active.value }
        RbRecorder.stop(app)
        until { RaceBoxImport.pending.value != null }
        val csv = File(RaceBoxImport.pending.value!!.first.path!!).readLines().also { RaceBoxImport.pending.value = null }
        // 16 counts the two bursts of 8 box fixes.
        assertTrue("${csv.size}", csv.size > 16 + 29 * 25)   // 30 phone positions inside the hole: 29 s at 25 Hz
        RaceBoxBle.disconnect()
    }

    /**
     * Two measures through the shadow accelerometer: one shaken by ±1 on Y is refused, and one
     * shaken by ±0.05 is kept as today's gravity.
     */
    @Test fun phoneCalibrationKeepsAStillMeasureAndRefusesAShakenOne() {
        val sm = app.getSystemService(SensorManager::class.java)!!
        // An accelerometer is added only when the shadow SensorManager has none, so the
        // calibration always has a sensor to listen to.
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        fun measure(shake: Double) {
            AccCalib.calibrateNow(app)
            // 52 events alternate +shake and −shake on Y, each followed by 100 ms of looper time,
            // so a measure spans 5.2 s of scheduled time.
            for (i in 0 until 52) {
                val d = if (i % 2 == 0) shake else -shake
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    floatArrayOf(0.5f, (1.7 + d).toFloat(), 9.6f)).build())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            }
            until { !AccCalib.busy.value }
        }
        measure(1.0)
        assertEquals(false, AccCalib.lastOk.value)
        measure(0.05)
        assertEquals(true, AccCalib.lastOk.value)
        assertTrue(AccCalib.calibratedToday)
        // With 26 pairs of +d and −d the mean Y is exactly 1.7, so the stored gravity rounds back
        // to the values sent.
        assertEquals(listOf(0.5, 1.7, 9.6), AccCalib.load().gravity!!.map { Math.round(it * 10) / 10.0 })
    }

    @Test fun engineCurveFileIsReadIntoTheCarsCardAndRemoved() {
        val car = Car(name = "Civic").also { Repo.saveCar(it) }
        // The CSV uses semicolons and a comma as decimal mark, and "210,5" must come back as 211
        // in the stored curve.
        val f = File(app.cacheDir, "courbe.csv").apply { writeText("tr/min;Nm;ch\n2000;250;70\n3000;300;126\n5000;260;182\n6500;210,5;192\n") }
        screen({ CarCurveCard(car.id) }) { a ->
            click(app.getString(R.string.l367_file))
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
            // The shadow hands the picker's result back to the waiting launcher, as if the user
            // had chosen the file.
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            seen("Couple maxi 300 Nm à 3000 tr/min")
            assertEquals("2000;250;70\n3000;300;126\n5000;260;182\n6500;211;192", Repo.car(car.id)!!.curve)
            // 4000 lies halfway between the 3000 and 5000 rows, and 280 is the linear midpoint of
            // their 300 and 260 Nm.
            assertEquals(280f, Curves.at(Curves.load(car.id), 4000f, torque = true)!!, 0.01f)
            click(app.getString(R.string.l395_remove))
            seen(app.getString(R.string.l395_none))
        }
        assertEquals("", Repo.car(car.id)!!.curve)
    }

    /**
     * Runs against a live WebDAV server: writes the sync file, points the NAS settings at the
     * server, presses the card's sync button, then checks the imported day and task.
     */
    @Test fun kairosAgendaOnTheNasBringsItsTrackDayAndTasks() {
        // the WebDAV server of the run (stubs/webdav/start.sh), where KAIROS left its plain agenda
        val dav = java.util.Properties().apply { File("target/webdav/webdav.properties").inputStream().use { load(it) } }
        // Sends one authenticated request: MKCOL creates a collection when body is null, otherwise
        // PUT writes body. The response is closed at once.
        fun put(path: String, body: String?) = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(dav.getProperty("url") + "/" + path)
            .header("Authorization", okhttp3.Credentials.basic(dav.getProperty("user"), dav.getProperty("pass")))
            .method(if (body == null) "MKCOL" else "PUT", body?.toRequestBody()).build()).execute().close()
        // nanoTime keeps each run's folder and event ids distinct on the shared server.
        val f = "nas-" + System.nanoTime()
        val date = LocalDate.now().plusDays(9)
        // The event time is 08:00 local, nine days ahead, as epoch milliseconds, the form the
        // JSON's dateTime carries.
        val at = date.atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        put(f, null); put("kairos", null)
        put("kairos/kairos-sync.json", """{"app":"kairos","format":1,"templates":[{"id":"tpl","builtInKey":"trackday"}],
            "events":[{"id":"ev-$f","templateId":"tpl","name":"Dijon-Prenois","dateTime":$at,"updatedAt":5}],
            "tasks":[{"id":"t-$f","eventId":"ev-$f","title":"Plaquettes","priority":2,"updatedAt":6}]}""")
        // the NAS as its card saves it, then the KAIROS card's folder and button
        Nas.store.save(Nas.store.settings().copy(a1 = NasAddress(dav.getProperty("host"), https = false,
            port = dav.getProperty("http_port").toInt(), customPort = true), folder = f, user = dav.getProperty("user")))
        // setPass must report success before the sync is tried.
        assertTrue(Nas.store.setPass(dav.getProperty("pass")))
        Prefs.kairosOn = true
        Prefs.kairosFolder = "kairos"
        screen({ KairosCard() }) {
            click(app.getString(R.string.kairos_now))
            // The wait is longer here because the sync goes over the network.
            seen(app.getString(R.string.kairos_r_ok), 20_000)
        }
        val d = Repo.data.days.single { it.kairosEventId == "ev-$f" }
        // The event name becomes the track and its date the day's date, and the priority-2 task
        // becomes a single high prep item.
        assertEquals(listOf("Dijon-Prenois", date.toString(), "Plaquettes", true), listOf(d.track, d.date, d.prep.single().title, d.prep.single().high))
    }
}
