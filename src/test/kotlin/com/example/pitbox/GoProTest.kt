package com.example.pitbox

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import java.time.Duration
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.devices.GoProCamera
import stubs.devices.MediaStoreStandIn
import stubs.server.GoProHttp

/** The GoPro jobs against the stand-in camera (Bluetooth LE and its Wi-Fi HTTP API). */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoProTest {
    @get:Rule val rule = createEmptyComposeRule()
    private fun tap(s: String) {
        rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var cam: GoProCamera

    /** Waits for [cond], running the main looper as Android would meanwhile. */
    private fun until(seconds: Int = 30, cond: () -> Boolean) {
        // Each pass advances the looper clock by 100 ms so delayed tasks such as status polls and
        // keep-alives come due. check throws IllegalStateException on timeout.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Disconnects first and clears the clock offset, so the waits that follow see only this
     * connection's results; the connection counts as done once the address is saved in Prefs.
     */
    private fun connect() {
        GoProBle.disconnect()
        GoProBle.clockOffsetMs.value = null
        GoProBle.connect(app, cam.address)
        until { GoProBle.state.value == "connected" && Prefs.goproAddress == cam.address }
    }

    @Before fun start() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        // the speed of the car along the session, as the camera's GPS sees it
        cam = GoProCamera(world = { t -> 90 + 40 * sin(t / 3100.0) + 25 * sin(t / 1300.0) })
        // The world speed is 90 plus two sine waves of amplitude 40 and 25 over the timestamp,
        // giving a profile with a distinct shape for the speed match.
        cam.install(app)
        // The server answers the Wi-Fi calls for this camera.
        GoProHttp.start(cam)
    }

    @Test fun bluetoothControlFromTheCard() {
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION)
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Skips the first-run wizard and opens the devices section and the GoPro row, so the scan
        // and connect buttons are on screen.
        Prefs.wizardDone = true
        Folds.set("set_devices", true)
        Folds.rows["dev_gopro"] = true
        GoProBle.disconnect()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_settings))
            // scan (service 0xFEA6), then connect to the camera found
            tap(app.getString(R.string.gp_scan))
            // The connect button's label is obd_connect formatted with the camera's name.
            tap(app.getString(R.string.obd_connect, cam.name))
            until { GoProBle.state.value == "connected" && Prefs.goproAddress == cam.address }
            // status polling, keep-alive, clock read (1 h behind), set, then read again
            until { GoProBle.status.value.battery == 85 && cam.keepAlives > 0 }
            assertEquals(5400L, GoProBle.status.value.remainingS)
            // The camera starts an hour behind. After the app sets it, the camera's and the app's
            // offsets are both under 2 s, and goproOldOffset keeps the hour found before setting.
            until { abs(cam.clockOffsetMs) < 2_000 && GoProBle.clockOffsetMs.value?.let { abs(it) < 2_000 } == true }
            assertTrue(abs(Prefs.goproOldOffset - 3_600_000L) < 2_000)
            tap(app.getString(R.string.gp_start))
            until { cam.recording && GoProBle.status.value.recording == true }
            assertEquals(1000, cam.group)
            rule.waitForIdle()
            tap(app.getString(R.string.gp_stop))
            // Stopping leaves one file on the camera's card.
            until { !cam.recording && cam.card.size == 1 }
        }
        // presets read over the camera's Wi-Fi
        val presets = runBlocking { GoProPresets.fetch(app) }!!
        // The presets come through GoProHttp, with runBlocking waiting on the call.
        assertEquals(listOf("Standard", "Circuit"), presets.map { it.name })
        GoProBle.disconnect()
    }

    @Test fun fetchTheSessionVideoWithResume() {
        MediaStoreStandIn.install()
        connect()
        until { GoProBle.clockOffsetMs.value?.let { abs(it) < 2_000 } == true }
        val now = System.currentTimeMillis()
        // The session started 200 s ago and lasted 150 s; the clip starts 10 s into it and lasts
        // 60 s.
        val s = TrackSession(dayId = newTrackDay(), startedAt = now - 200_000, durationMs = 150_000)
        Repo.saveSession(s)
        val rec = cam.film(s.startedAt + 10_000, 60_000)
        // dropAt makes the server cut the transfer once. dropAt being null afterwards shows the
        // cut happened, and the identical bytes show the download resumed.
        GoProHttp.dropAt = 5_000L
        GoProFetch.start(app, s.id, false)
        // Android starts the foreground service the app asked for
        val asked = shadowOf(app).nextStartedService
        // GoProFetch.start only asks for the service: Robolectric records the request, and the
        // test creates and starts the service from that intent.
        assertEquals(GoProFetchService::class.java.name, asked.component!!.className)
        Robolectric.buildService(GoProFetchService::class.java, asked).create().startCommand(0, 1)
        until(60) { Repo.session(s.id)!!.video.isNotEmpty() }
        val saved = Repo.session(s.id)!!
        assertEquals(null, GoProHttp.dropAt)
        assertArrayEquals(rec.file, app.contentResolver.openInputStream(Uri.parse(saved.video))!!.readBytes())
        // the camera's clock is set to the second, so its dates may be one second off the phone's
        assertTrue(abs((s.startedAt + 10_000) / 1000 * 1000 - saved.videoStartMs) <= 1_000)
        // The session's light note records that the video was placed by the clock.
        assertEquals("clock", AutoCalage.noteOf(s.id, "light"))
        // the same number in two folders: the clip that covers the session is the one taken
        val two = GoProMedia.group(listOf(GoProMedia.Item("100GOPRO", "GX010001.MP4", 0, 1_000_000, 60_000),
            GoProMedia.Item("101GOPRO", "GX010001.MP4", 1_000_000, 1_000_000, 60_000)))
        // Both items share a file name and differ only in folder and third value; for the span
        // 1,010,000–1,050,000 the 101GOPRO part is chosen.
        assertEquals("101GOPRO", GoProMedia.choose(two, 1_010_000, 1_050_000, null, emptyList())!!.parts.single().dir)
        GoProBle.disconnect()
    }

    @Test fun livePreviewStartsAndStops() {
        connect()
        val ok = runBlocking { GoProLive.start(app) }
        assertTrue(ok)
        assertEquals("on", GoProLive.state.value)
        assertTrue(cam.streaming)
        // startCode keeps the HTTP status of the start request.
        assertEquals(200, GoProLive.startCode)
        GoProLive.stop(app)
        until { !cam.streaming }
        assertEquals("", GoProLive.state.value)
        GoProBle.disconnect()
    }

    @Test fun importedVideoIsTimedBySpeed() {
        MediaStoreStandIn.install()
        // Without GPS time in the clip, only the speed match can place it.
        cam.gpsTime = false
        val t0 = System.currentTimeMillis() - 600_000
        // the session's telemetry: the same car speed every 0.1 s for 150 s
        val csv = StringBuilder("Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap\n")
        // 1500 rows at 0.1 s cover 150 s, each with the speed the world function gives for that
        // instant.
        for (i in 0 until 1500) csv.append("${i / 10.0},46.8,6.5,${cam.world(t0 + i * 100L)},0,0,1\n")
        TelemetryStore.file(app, "cal.csv").writeText(csv.toString())
        val s = TrackSession(dayId = newTrackDay(), startedAt = t0, durationMs = 150_000, telemetry = "cal.csv")
        val rec = cam.film(t0 + 20_000, 90_000)
        val u = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_display_name", "GX010001.MP4") })!!
        app.contentResolver.openOutputStream(u)!!.use { it.write(rec.file) }
        // imported with the camera's date, 5 s off
        Repo.saveSession(s.copy(videoMore = MoreVideos.add("", "GX010001", u.toString(), t0 + 25_000)))
        // pickCalage runs on the app's IO scope, as the picker would run it; the note under key
        // m:<uri> names the method that placed the clip.
        PitBoxApp.scope.launch(Dispatchers.IO) { pickCalage(app, u, s.id, u.toString(), mutableStateOf(t0 + 25_000)) }
        until(60) { AutoCalage.noteOf(s.id, "m:$u").isNotEmpty() }
        assertEquals("speed", AutoCalage.noteOf(s.id, "m:$u"))
        val start = MoreVideos.parse(Repo.session(s.id)!!.videoMore).single().startMs
        // The speed match moves the start from the 5 s-off date to within 100 ms of the real t0 +
        // 20 s.
        assertTrue("start $start", abs(start - (t0 + 20_000)) <= 100)
    }

    @Test fun phoneCameraStartsAndItsClipJoinsTheSession() {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // The state reads starting at once, but the service still has to be built and started by
        // hand.
        PhoneCam.start(app)
        assertEquals("starting", PhoneCam.state.value)
        val asked = shadowOf(app).nextStartedService
        Robolectric.buildService(PhoneCamService::class.java, asked).create().startCommand(0, 1)
        // CameraX finds no camera in this host: the service gives up and says why
        until(60) { PhoneCam.state.value == "" }
        assertTrue(PhoneCam.lastError.value.isNotEmpty())
        // a clip the recorder finalised joins the session it covers
        val now = System.currentTimeMillis()
        // The session runs from now − 100 s to now − 20 s. The clip, from now − 95 s to now − 10
        // s, overlaps it, so attachRecent sets the clip as the session's phone video together with
        // its start.
        val s = TrackSession(dayId = newTrackDay(), startedAt = now - 100_000, durationMs = 80_000)
        Repo.saveSession(s)
        PhoneCam.clips = PhoneCam.clips + PhoneCam.Clip("content://media/external/video/media/77", now - 95_000, now - 10_000)
        PhoneCam.attachRecent()
        assertEquals("content://media/external/video/media/77", Repo.session(s.id)!!.videoPhone)
        assertEquals(now - 95_000, Repo.session(s.id)!!.videoPhoneStartMs)
    }
}
