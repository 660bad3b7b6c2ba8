/*
 * Feeds track files to MainActivity as ACTION_VIEW intents and clicks the import dialog's button,
 * then finds the new session by comparing session ids before and after. The files are copied from
 * test resources into the cache directory and passed as file: URIs. Other cases call the import
 * entry points directly, such as commit into a chosen day and importOther for a zip, and check
 * laps, telemetry, dates and the circuit found.
 */
package com.example.pitbox

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Track files opened with PitBox (src/test/resources/imports: laps of a 100 m circle at 20 m/s) become sessions. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Wizard done, MainActivity opens on the app's own screens, where the import dialog can
        // appear.
        Prefs.wizardDone = true
    }

    private fun file(name: String): Uri {
        val f = File(app.cacheDir, name)
        // Fails with a null error if the resource is absent; the bytes are written as-is to the
        // cache file.
        f.writeBytes(javaClass.getResourceAsStream("/imports/$name")!!.readBytes())
        return Uri.fromFile(f)
    }

    /** "Open with" PitBox, then the import dialog's button. */
    private fun openWithPitBox(name: String, uri: Uri = file(name)): TrackSession {
        // The ids before the import let the new session be found by difference. single() fails if
        // the import added none or more than one.
        val before = Repo.data.sessions.map { it.id }.toSet()
        val i = Intent(Intent.ACTION_VIEW, uri).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(i).use {
            val import = app.getString(R.string.rb_import)
            // Waits up to 15 s for the dialog's button. The last match is clicked in case the same
            // text shows elsewhere.
            rule.waitUntil(15_000) { rule.onAllNodesWithText(import).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText(import).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
        }
        return Repo.data.sessions.single { it.id !in before }
    }

    @Test fun raceBoxVboAndPhoneGpsFilesOpenedWithPitBoxBecomeSessionsWithTheirLaps() {
        // A 100 m radius at 20 m/s: 2π·100/20 = 31.416 s, rounded to 31 416 ms.
        val lap = Math.round(2 * Math.PI * 100 / 20 * 1000)
        for (name in listOf("racebox.csv", "session.vbo")) {
            val s = openWithPitBox(name)
            assertEquals(name, 2, s.laps.size)
            // Each lap may differ from 31 416 ms by up to 250 ms.
            s.laps.forEach { assertEquals(name, lap.toDouble(), it.toDouble(), 250.0) }
            assertTrue(TelemetryStore.file(app, s.telemetry).exists())
        }
        val phone = openWithPitBox("phone-gps.csv")
        // A phone trace is stored under the session id with the ".phone.csv" suffix.
        assertEquals(phone.id + ".phone.csv", phone.telemetry)
        assertEquals("2026-05-04", Repo.day(phone.dayId)!!.date)
        // a run put into a chosen day that is still empty gives it the file's date
        val text = javaClass.getResourceAsStream("/imports/racebox.csv")!!.readBytes().decodeToString()
        val f = RaceBox.parse(text)
        val empty = TrackDay(date = "2020-01-01").also { Repo.saveDay(it) }
        // With asRun true and an empty chosen day, commit writes into that day, which takes the
        // file's local date.
        RaceBoxImport.commit(app, text, f, empty.id, "", null, asRun = true)
        assertEquals(RaceBoxImport.localDate(f), Repo.day(empty.id)!!.date)
        // a run of that day drawn with one line for start and finish: the next run gets every lap timed
        val mLon = 111_320.0 * Math.cos(Math.toRadians(46.05))
        // Gives a point r metres from (46.05, 1.05) in the direction 0.5 rad. The line from 85 to
        // 115 m therefore crosses a 100 m ring around that point.
        fun at(r: Double) = listOf(46.05 + r * Math.sin(0.5) / 111_320.0, 1.05 + r * Math.cos(0.5) / mLon)
        val line = at(85.0) + at(115.0)
        Repo.saveSession(TrackSession(dayId = empty.id, kind = "run", startLine = line, finishLine = line))
        val held = Repo.data.sessions.map { it.id }.toSet()
        // The second commit into the same day must use the run's drawn line. The test expects two
        // laps of about 31 416 ms again.
        RaceBoxImport.commit(app, text, f, empty.id, "", null, asRun = true)
        val looped = Repo.data.sessions.single { it.id !in held }
        assertEquals(2, looped.laps.size)
        looped.laps.forEach { assertEquals(lap.toDouble(), it.toDouble(), 250.0) }
    }

    @Test fun aRaceBoxRecordingOnDijonIsCutIntoItsLapsOnTheCircuitsLine() {
        // 3 laps of a 100 m circle through the middle of Dijon's line (corners_ref.json), at 20 m/s, 5 fixes a second
        val mLat = 111_320.0; val mLon = mLat * Math.cos(Math.toRadians(47.36225)); val r = 100.0
        val at = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        val t0 = Instant.parse("2026-05-09T09:00:00Z")
        val csv = StringBuilder("Device,RaceBox Mini S\nDate UTC,2026-05-09T09:00:00Z\n" +
            "Record,Time,Latitude,Longitude,Speed (m/s),GForceX,GForceY,Lap\n")
        // Each fix moves 20 m/s × 0.2 s = 4 m of arc, so θ grows by 0.04 rad. The loop runs from
        // π−0.3 to 7π+0.3, about 487 fixes.
        var th = Math.PI - 0.3; var i = 0
        while (th < Math.PI + 0.3 + 3 * 2 * Math.PI) {
            // Locale.ROOT keeps the decimal point a dot in the coordinates. The circle's centre
            // lies r to the east, so θ = π lands exactly on (47.36225, 4.899325).
            csv.append("%d,%s,%.6f,%.6f,20.0,0,0.4,1\n".format(Locale.ROOT, i + 1, at.format(t0.plusMillis(200L * i)),
                47.36225 + r * Math.sin(th) / mLat, 4.899325 + r / mLon + r * Math.cos(th) / mLon))
            th += 20 * 0.2 / r; i++
        }
        val f = File(app.cacheDir, "dijon.csv").apply { writeText(csv.toString()) }
        // The track passes θ = π, 3π, 5π and 7π. Those four line crossings make three laps.
        val s = openWithPitBox("dijon.csv", Uri.fromFile(f))
        // The day gets Dijon's circuit id only from where the fixes lie, since the file names no
        // track.
        assertEquals("fr_dijon", Repo.day(s.dayId)!!.circuitId)
        assertEquals(3, s.laps.size)
    }

    @Test fun alfanoZipSharedWithPitBoxIsUnpackedIntoItsLapsToPick() {
        GpsDev.importOther(app, listOf(file("alfano.zip")), "")
        val end = System.currentTimeMillis() + 10_000
        // importOther finishes off the main thread. The loop runs the main looper and sleeps 10 ms
        // until the lap list to pick from is set, or 10 s have passed.
        while (GpsDev.pick.value == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(listOf("020526_0900_JEAN_ESSAIS_LAP1.csv", "020526_0900_JEAN_ESSAIS_LAP2.csv"),
            GpsDev.pick.value!!.first.map { it.first })
        // Reset, because GpsDev's state would otherwise carry over into later tests.
        GpsDev.pick.value = null
    }
}
