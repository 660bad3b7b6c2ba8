package com.example.pitbox

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.devices.CtekCharger
import stubs.devices.Elm327
import stubs.devices.HeartRateBelt
import stubs.devices.NmeaGps
import stubs.devices.PhoneGnss
import stubs.devices.RaceBoxMini
import stubs.devices.RuuviTag

/** Each device job runs against its stand-in (stubs/devices) through Robolectric's Bluetooth and location shadows. */
@RunWith(PitBoxTestRunner::class)
class DevicesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Idles the main looper until [ok] holds (the devices answer on their own threads). */
    private fun until(ms: Long = 10_000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!ok()) {
            // On timeout, every file under the app's logs folder is printed before the assertion
            // fails, so the failure shows what the app logged.
            if (System.currentTimeMillis() > end) File(app.filesDir, "logs").walk().filter { it.isFile }.forEach { println(it.readText()) }
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A lap of a 300 m circle around (lat, lon) at 25 m/s, one point every [stepMs]. */
    private fun loop(n: Int, stepMs: Long, lat: Double = 46.05, lon: Double = 1.05): List<Triple<Long, Double, Double>> {
        // The start is floored to a whole second and placed so the n points end near now; for
        // example n = 40 and stepMs = 200 start 8 s back.
        val t0 = (System.currentTimeMillis() - n * stepMs) / 1000 * 1000
        return (0 until n).map { i ->
            val a = 25.0 * i * stepMs / 1000 / 300.0
            // a is the distance run (25 m/s × elapsed seconds) over the 300 m radius, in radians,
            // so a 125 ms step covers 3.125 m. Metres become degrees at 111,320 m per degree of
            // latitude, and longitude degrees are widened by 1/cos(lat).
            Triple(t0 + i * stepMs, lat + 300 * Math.sin(a) / 111_320.0, lon + 300 * Math.cos(a) / (111_320.0 * Math.cos(Math.toRadians(lat))))
        }
    }

    /** Today's track day (the first one, as the app takes it). */
    private fun today() = Repo.data.days.firstOrNull { it.date == LocalDate.now().toString() }
        ?: TrackDay(date = LocalDate.now().toString(), track = "Essais").also { Repo.saveDay(it) }

    @Before fun setUp() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    @Test fun obdConnectsToThePairedElm327ReadsLiveValuesAndScansTheCar() {
        val elm = Elm327("00:1D:A5:68:98:8B").apply {
            car["0C"] = byteArrayOf(0x1A, 0xF8.toByte())   // 1726 rpm
            car["11"] = byteArrayOf(0x66)                    // throttle 40 %
            car["05"] = byteArrayOf(0x82.toByte())           // coolant 90 °C
            car["0F"] = byteArrayOf(0x41)                    // intake 25 °C
            pair()
        }
        val dev = Obd.bonded(app).single { it.address == elm.address }
        assertTrue(dev.spp)
        Obd.connect(app, dev.address)
        // volt has no PID entry above, yet the wait needs it alongside the four configured values.
        until { Obd.state.value == "connected" && Obd.values.keys.containsAll(listOf("rpm", "throttle", "coolant", "intake", "volt")) }
        assertEquals(1726.0, Obd.values["rpm"]!!, 0.01)
        assertEquals(40.0, Obd.values["throttle"]!!, 0.01)
        assertEquals(90.0, Obd.values["coolant"]!!, 0.01)
        assertEquals(12.6, Obd.values["volt"]!!, 0.01)
        // The stub heard the reset, echo-off, automatic-protocol and PID-support commands of the
        // ELM327 start-up.
        assertTrue(elm.heard.containsAll(listOf("ATZ", "ATE0", "ATSP0", "0100")))
        // The scan runs once the flag is set, and its report counts the four PIDs the stub
        // answers.
        Obd.scanRequested = true
        until { Obd.report.value.isNotEmpty() }
        assertTrue(Obd.report.value, Obd.report.value.contains("PID supportés : 4") && Obd.report.value.contains("PID 0C"))
        Obd.disconnect()
        assertEquals("", Obd.state.value)
    }

    /**
     * A 12.05 V reading is stored with the charger's temperature and posts exactly one
     * notification.
     */
    @Test fun ctekReadNowStoresTheChargerMeasureAndWarnsOfALowBattery() {
        val car = Car(name = "Clio", ctekCode = "ab12-cd34-ef", ctekMac = "C7:E7:12:34:56:78").also { Repo.saveCar(it) }
        CtekCharger(car.ctekMac, code = "AB12CD34EF").apply { volts = 12.05f; celsius = 14.5f }.install()
        Ctek.read(app, car)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        until { Ctek.busy.value == null && notes.allNotifications.isNotEmpty() }
        val r = Ctek.load(app, car.id).single()
        assertEquals(12.05f, r.v, 0.001f)
        assertEquals(14.5f, r.t, 0.001f)
        // lastReadAt holds the stored reading's own timestamp.
        assertEquals(r.at, Ctek.lastReadAt(car.id))
        assertEquals(1, notes.allNotifications.size)
    }

    @Test fun ruuviSearchFindsTagsAndPlacesTheTrackAndCabinTemperatures() {
        Prefs.ruuviOn = true
        today()
        val track = RuuviTag("C4:A1:00:00:00:01").apply { install() }
        val cabin = RuuviTag("C4:A1:00:00:00:02").apply { install() }
        // Tags are seen only while a scan runs, and seen holds one entry per tag, compared here at
        // one decimal.
        Ruuvi.rescan(app)
        track.broadcast(31.2, 40.0); cabin.broadcast(37.5, 55.0)
        assertEquals(mapOf(track.address to 31.2, cabin.address to 37.5),
            Ruuvi.seen.associate { it.first to Math.round(it.second.tempC * 10) / 10.0 })
        // the card's "track" button and cabin choice
        Prefs.ruuviAddress = track.address; Prefs.ruuviPlace = "track"; Prefs.ruuviCabin = cabin.address
        // With the addresses set as the card would set them, fresh() returns the track tag's
        // latest reading and cabin holds the cabin tag's.
        track.broadcast(30.5, 41.0); cabin.broadcast(38.0, 60.0)
        assertEquals(30.5, Ruuvi.fresh()!!.tempC, 0.01)
        assertEquals(38.0, Ruuvi.cabin.value!!.first.tempC, 0.01)
        assertEquals(60.0, Ruuvi.cabin.value!!.first.humidity!!, 0.01)
        // the session ends with a hot cabin: a notice
        SessionStart.stop(app, emptyList())
        // Stopping with the cabin reading 38 °C posts notification id 1700; only its presence is
        // checked.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1700) != null)
    }

    @Test fun heartRateBeltIsFoundConnectedAndItsMaxAndAverageStoredForTheSession() {
        val day = today()
        val s = TrackSession(dayId = day.id).also { Repo.saveSession(it) }
        val belt = HeartRateBelt("E8:1B:00:00:00:07").apply { install() }
        HeartRate.scan(app)
        belt.advertise()
        assertTrue(HeartRate.found.contains(belt.address to belt.name))
        HeartRate.connect(app, belt.address)
        until { HeartRate.state.value == "connected" && belt.subscribed(HeartRateBelt.MEASURE) }
        // beat reports whether the value was received, and bpm shows the last one.
        listOf(120, 140, 161).forEach { assertTrue(belt.beat(it)) }
        assertEquals(161, HeartRate.bpm.intValue)
        HeartRate.disconnect()
        val hr = HrStore.get(app, s.id)!!
        // The average of 120, 140 and 161 is 140.33, stored as 140.
        assertEquals(161 to 140, hr.max to hr.avg)
        // sealed at rest
        assertTrue(!File(app.noBackupFilesDir, "cardio.json").readText().contains("161"))
        // the app restarts during the session: its trace in memory is gone, its file stays, and the next beat adds to it
        fun restart() {
            // restart() zeroes HrTrace's lastAdd and lastFlush and empties its static buffer by
            // reflection, as a new process would find them, while the file on disk is left as it
            // is.
            listOf("lastAdd", "lastFlush").forEach { HrTrace::class.java.getDeclaredField(it).apply { isAccessible = true }.setLong(null, 0L) }
            (HrTrace::class.java.getDeclaredField("buf").apply { isAccessible = true }.get(null) as ArrayList<*>).clear()
        }
        val t = System.currentTimeMillis()
        restart(); HrTrace.add(app, t, 150)
        val kept = HrTrace.samples(app).size
        restart(); HrTrace.add(app, t + 2_000, 152)
        // After each reset, an add must raise the count by exactly one, so the samples written
        // before the reset were kept, not replaced.
        assertEquals(kept + 1, HrTrace.samples(app).size)
    }

    @Test fun raceBoxLiveDataIsDecodedAndItsMemoryFetchedAndImportedAsASession() {
        Prefs.rbLinkOn = true
        RaceBoxImport.pending.value = null
        val box = RaceBoxMini("D4:22:00:00:00:09").apply { install() }
        // 200 s at Magny-Cours, 8 Hz, in the box's memory
        box.record(loop(1600, 125, 46.8642, 3.1636).map { (t, la, lo) -> RaceBoxMini.Fix(t, la, lo, 25.0, 90.0) })
        RaceBoxBle.scan(app)
        box.advertise()
        // The box is found only after the scan has started and the box has advertised.
        assertTrue(RaceBoxBle.found.contains(box.address to box.name))
        RaceBoxBle.connect(app, box.address)
        until { RaceBoxBle.state.value == "connected" && box.subscribed(RaceBoxMini.TX) }
        // live returns true once the fix is delivered, and the decoded frame keeps speed, heading
        // and gX as sent.
        assertTrue(box.live(RaceBoxMini.Fix(System.currentTimeMillis(), 46.8642, 3.1636, 30.0, 123.4, gX = 0.5)))
        val live = RaceBoxBle.live.value!!
        assertTrue(live.positionOk)
        assertEquals(30.0, live.speedMs, 0.001); assertEquals(123.4, live.headingDeg, 0.001); assertEquals(0.5, live.gX, 0.001)
        // the status read after connecting starts the memory fetch, whose new session is offered for import
        until { RaceBoxImport.pending.value != null }
        // The fetch brings all 1600 recorded fixes as one session.
        assertEquals(1600, RaceBoxBle.sessions.single().size)
        val p = RaceBoxImport.pending.value!!
        val (text, f) = kotlinx.coroutines.runBlocking { readRaceBoxImport(app, p) }.getOrThrow()
        val dayId = RaceBoxImport.commit(app, text, f, p.second, Repo.lastCarId(), null, null)
        val s = Repo.sessionsOf(dayId).single()
        // The day gets a circuit id matching where the fixes lie.
        assertEquals("fr_magny_cours", Repo.day(dayId)!!.circuitId)
        // 1600 fixes at 125 ms span 1599 × 125 = 199,875 ms, inside the accepted range.
        assertTrue(s.durationMs in 199_000L..200_000L && s.telemetry.isNotEmpty())
        // the memory card: erase, then the box's own recording
        RaceBoxBle.eraseMemory()
        // The wait needs both the erase counter at −1 and the status reporting nothing stored.
        until { RaceBoxBle.erase.intValue == -1 && RaceBoxBle.rec.value?.stored == 0L }
        RaceBoxBle.autoRec = true
        RaceBoxBle.setRecording(true)
        // Recording switched on from the app must show both on the box and in the app's status.
        until { box.recording && RaceBoxBle.rec.value?.recording == true }
        RaceBoxBle.disconnect()
    }

    /**
     * For each kind of device, forgetting the only remembered one empties the list and clears the
     * chosen address; for the camera only the list is checked.
     */
    @Test fun forgettingTheOnlyKnownReaderGpsOrCameraLeavesNone() {
        val a = "00:11:22:33:44:55"
        Prefs.obdAddress = a; ObdKnown.remember(a, "OBDII"); ObdKnown.forget(a)
        assertEquals(emptyList<Any>() to "", ObdKnown.list to Prefs.obdAddress)
        ExtGps.choose(a, "GPS"); ExtGpsKnown.remember(a, "GPS"); ExtGpsKnown.forget(a)
        assertEquals(emptyList<Any>() to "", ExtGpsKnown.list to ExtGps.address)
        Prefs.goproAddress = a; GoProKnown.remember(a, "Hero"); GoProKnown.forget(a)
        assertEquals(emptyList<Any>(), GoProKnown.list)
    }

    @Test fun phoneGpsRecordsTheTrackFromThePhoneReceiverOrTheBluetoothNmeaGps() {
        val day = today()
        // phone receiver
        val gnss = PhoneGnss(app)
        PhoneGps.useExt = false
        PhoneGps.start(app, day.id)
        // Robolectric does not create services on request, so the test builds and starts
        // PhoneGpsService and destroys it before stop.
        var svc = Robolectric.buildService(PhoneGpsService::class.java).create().startCommand(0, 1)
        loop(40, 200).forEach { (t, la, lo) -> gnss.fix(t, la, lo, 25.0, 90.0) }
        // The 40 fixes come 200 ms apart over 8 s, and each one becomes one line of the recording
        // file.
        until { PhoneGps.points.intValue == 40 }
        assertEquals(40, PhoneGps.recFile(app).readLines().size)
        svc.destroy(); PhoneGps.stop(app)
        // external Bluetooth GPS, chosen in the GPS settings
        val ext = NmeaGps("00:1B:C1:4A:00:03").apply { pair() }
        ExtGps.choose(ext.address, ext.name)
        PhoneGps.useExt = true
        PhoneGps.start(app, day.id)
        svc = Robolectric.buildService(PhoneGpsService::class.java).create().startCommand(0, 1)
        // Fixes are streamed only after the service has brought the Bluetooth link to "on".
        until { ExtGps.state.value == "on" }
        val fixes = loop(30, 200).map { (t, la, lo) -> NmeaGps.Fix(t, la, lo, 25.0, 90.0) }
        ext.stream(fixes, hz = 100)
        until { PhoneGps.extFixes == 30 }
        // Each record holds utc ms;lat;lon;speed separated by semicolons, and the first matches
        // the first streamed fix.
        val line = PhoneGps.recFile(app).readLines().first().split(';')
        assertEquals(fixes[0].utcMs.toString(), line[0])
        assertEquals(fixes[0].lat, line[1].toDouble(), 1e-6)
        assertEquals(fixes[0].lon, line[2].toDouble(), 1e-6)
        assertEquals(25.0, line[3].toDouble(), 0.01)
        svc.destroy(); PhoneGps.stop(app)
        // Stopping must end the external link.
        until { !ExtGps.active }
    }

    @Test fun satellitesDialogOpensTheBluetoothGpsAndShowsItsSky() {
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName(app, ComponentActivity::class.java))
        val ext = NmeaGps("00:1B:C1:4A:00:04").apply { pair() }
        // Ten satellites, with the first 8 marked as used, which the dialog must summarise as 8
        // used out of 10.
        ext.sky = (1..10).map { NmeaGps.Sat(it * 3, 15 + it * 6, it * 35, 30 + it, used = it <= 8) }
        ExtGps.choose(ext.address, ext.name)
        GpsDev.kind = GpsDev.EXTGPS
        ActivityScenario.launch(ComponentActivity::class.java).use { sc ->
            sc.onActivity { it.setContent { GpsDevChoice() } }
            rule.onAllNodesWithText(app.getString(R.string.l327_sky_btn)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            // Pressing the sky button opens the external GPS link.
            until(5_000) { ExtGps.state.value == "on" }
            ext.stream(loop(15, 100).map { (t, la, lo) -> NmeaGps.Fix(t, la, lo, 25.0, 90.0) }, hz = 10)
            rule.waitUntil(5_000) { rule.onAllNodesWithText("8 utilisés sur 10 · ±4", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText(app.getString(R.string.close)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
        }
        // Closing the dialog ends the link.
        until { !ExtGps.active }
    }
}
