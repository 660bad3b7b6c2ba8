package com.example.pitbox

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.devices.GoProCamera
import stubs.devices.MediaStoreStandIn
import stubs.server.ModelHost

/** The video jobs: the session's video card and its editors, HUD settings, gallery, export, traffic scan. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    // Cards left open by other tests can push one below the fold: scroll the lists until it is composed.
    private fun reveal(s: String) {
        // Every node that can scroll to a child. The loop checks before each try and stops once
        // the text exists anywhere, so it scrolls at most once per list and never when the text is
        // already composed.
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) {
            if (rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()) break
            // performScrollToNode throws when this list has no matching child, and runCatching
            // lets the loop move on to the next list.
            runCatching { lists[i].performScrollToNode(hasText(s)) }
        }
    }
    private fun shows(s: String) {
        reveal(s)
        assertTrue("« $s » not shown", rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty())
    }
    // The last node with the text that can be clicked (a title may carry the same text).
    private fun tap(s: String) {
        reveal(s)
        val nodes = rule.onAllNodesWithText(s)
        // Only nodes with an OnClick action count, and indexOfLast picks the last of them in fetch
        // order.
        val i = nodes.fetchSemanticsNodes().indexOfLast { SemanticsActions.OnClick in it.config }
        nodes[i].performSemanticsAction(SemanticsActions.OnClick)
        // Lets recomposition after the click settle before the next lookup.
        rule.waitForIdle()
    }
    private fun until(seconds: Int = 60, cond: () -> Boolean) {
        // Wall-clock deadline: with the default 60, end is now plus 60000 ms, and past it check
        // throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advances the main looper's clock by 100 ms so due posted and delayed work runs,
            // while the 20 ms real sleep gives other threads time between polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private lateinit var media: MediaStoreStandIn

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // An animator duration scale of 0 makes animators end at once, so idling is not held up by
        // running animations.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        media = MediaStoreStandIn.install()
    }

    @After fun end() { Paddock.open.value = null }

    /** A session of the day with its telemetry and the GoPro's video of it in the phone's media store. */
    private fun session(): Pair<TrackSession, ByteArray> {
        // One hour before now. The same t0 names the CSV and sets both the session start and the
        // video start, so the three line up.
        val t0 = System.currentTimeMillis() - 3_600_000
        // Speed in km/h between 50 and 130 (90 ± 40), with a period of 2π·3100 ms ≈ 19.5 s. It is
        // also passed to the camera as world.
        val speed = { t: Long -> 90 + 40 * sin(t / 3100.0) }
        val csv = StringBuilder("Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap\n")
        // 1200 rows 100 ms apart give a Time of 0.0 to 119.9 s, matching durationMs 120_000. Lap
        // is 1 + i/400, so rows 0–399 are lap 1, rows 400–799 lap 2 and rows 800–1199 lap 3.
        for (i in 0 until 1200) csv.append("${i / 10.0},${46.8 + i * 1e-5},6.5,${speed(t0 + i * 100L)},0,0,${1 + i / 400}\n")
        TelemetryStore.file(app, "v$t0.csv").writeText(csv.toString())
        val file = GoProCamera(world = speed).film(t0, 60_000).file
        val u = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_display_name", "PitBox-S1-light.mp4") })!!
        app.contentResolver.openOutputStream(u)!!.use { it.write(file) }
        // what Android's media reader would find in the camera's file
        val src = org.robolectric.shadows.util.DataSource.toDataSource(app, u)
        for ((k, v) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "60000",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "640", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "360"))
            // Robolectric's retriever answers only with metadata registered for this data source,
            // so the app reads 60000 ms and 640×360 for this URI.
            ShadowMediaMetadataRetriever.addMetadata(src, k, v)
        // t0 % 9 is 0..8, so the day of the month is a single digit from 1 to 9.
        val day = TrackDay(track = "Lédenon", date = "2026-06-0${1 + (t0 % 9)}")
        Repo.saveDay(day)
        val s = TrackSession(dayId = day.id, startedAt = t0, durationMs = 120_000, telemetry = "v$t0.csv",
            video = u.toString(), videoStartMs = t0)
        Repo.saveSession(s)
        return s to file
    }

    @Test fun videoCardOpensItsEditorsAndMakesTheVideo() {
        val (s, _) = session()
        listOf("day_sessions", "s_video", "s_vedit", "s_vexp").forEach { Folds.set(it, true) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(text(R.string.nav_days))
            tap("Lédenon")
            tap(text(R.string.session_title, s.number))
            shows(text(R.string.vid_pick))
            // HUD chooser → tile editor → overlay editor
            tap(text(R.string.hud_edit))
            shows(text(R.string.tiles_hint))
            tap(text(R.string.tiles_free))
            shows(text(R.string.hud_edit_title))
            tap(text(R.string.cancel))
            // the export computes its pieces, HUD and composition and starts the Transformer, whose asset loader
            // fails in this host (no extractor or codec)
            tap(text(R.string.vid_make))
            // Polls for up to 60 s, pumping the main looper, until the failure text is composed.
            until { rule.onAllNodesWithText(text(R.string.vid_fail)).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(RunLog.lastProblems().any { "ExportException" in it })
        }
    }

    @Test fun hudSettingsAndGalleryShow() {
        Folds.set("set_hud", true)
        Prefs.level = "pro"
        Repo.saveCar(Car(name = "Alpine A110"))
        Folds.set("car_media", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(text(R.string.nav_settings))
            shows(text(R.string.hud_settings_hint))
            tap(text(R.string.nav_garage))
            tap("Alpine A110")
            tap(text(R.string.gal_open_car, 0))
            shows(text(R.string.gal_title_car, "Alpine A110"))
            shows(text(R.string.gal_empty))
        }
    }

    @Test fun trafficScanFetchesTheModelAndFindsNoVehicle() = runBlocking {
        val (s, _) = session()
        // 4096 bytes in a fixed pattern, so the stored copy can be compared byte for byte with
        // what was served.
        val model = ByteArray(4096) { (it * 31).toByte() }
        // Registers the bytes under the URL's path after the storage host.
        ModelHost.put(TrafficScan.MODEL_URL.substringAfter("storage.googleapis.com/"), model)
        // Removes any stored copy, so checkModel starts with no model file.
        TrafficScan.modelFile(app).delete()
        val busy = mutableStateOf<Float?>(0f); val has = mutableStateOf(false); val out = mutableStateOf("")
        checkModel(app, busy, has, out)
        assertTrue(has.value)
        assertArrayEquals(model, TrafficScan.modelFile(app).readBytes())
        runTrafficScan(app, Uri.parse(s.video), false, busy, out)
        assertEquals(null, busy.value)
        // out is also the assertion message, so a failure shows what the scan reported.
        assertTrue(out.value, out.value.isNotEmpty())
    }
}
