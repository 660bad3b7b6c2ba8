/*
 * Tests the video features through MainActivity's cards: the video sync level, the car gallery,
 * HUD favourites and editor, play-button and intro settings, and export choices. session() builds
 * a test's data: a CSV of 1 200 telemetry samples, optionally a filmed video inserted into the
 * media store with metadata registered for Android's media reader, and a car, day and session
 * saved in Repo. Controls are found by string resources and clicked as semantics actions through
 * tap() and tick(), system pickers are answered by picked(), and until() steps the main looper 100
 * ms at a time while background work runs. Before launching, tests call Folds.set(…, true) for the
 * cards they use, and start() sets Prefs.level to pro.
 */
package com.example.pitbox

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.address.NasAddress
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Properties
import kotlin.math.sin
import org.junit.After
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.devices.GoProCamera
import stubs.devices.MediaStoreStandIn

/** More video jobs from their cards: gallery with media, HUD editor and favourites, play button and intro, export choices. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoMoreTest {
    /**
     * An empty rule: each test launches MainActivity itself, sometimes several times.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Formats a string resource with its arguments, the same way the app does.
     */
    private fun text(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * With part set, a substring match is enough; the result is false when nothing matches.
     */
    private fun shows(s: String, part: Boolean = false) = rule.onAllNodesWithText(s, part).fetchSemanticsNodes().isNotEmpty()
    private fun tap(s: String) {
        val nodes = rule.onAllNodesWithText(s)
        // Picks the last match that carries OnClick, since a matching text node may not be
        // clickable itself. The index is -1 when no match is clickable, which makes nodes[i] fail.
        val i = nodes.fetchSemanticsNodes().indexOfLast { SemanticsActions.OnClick in it.config }
        nodes[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    /** Clicks the checkbox before [label] (or the switch after it, with [after]). */
    private fun tick(label: String, after: Boolean = false) {
        // Lists the toggleable nodes and the label in tree order, then takes the neighbour of the
        // last node with text. For [toggle A, toggle B, label, toggle C], i is 2, so tick picks B
        // and after picks C.
        val nodes = rule.onAllNodes(isToggleable() or hasText(label)).fetchSemanticsNodes()
        val i = nodes.indexOfLast { SemanticsProperties.Text in it.config }
        nodes[if (after) i + 1 else i - 1].config[SemanticsActions.OnClick].action!!()
        rule.waitForIdle()
    }
    /**
     * The limit defaults to 60 s; passing the limit throws with "timed out".
     */
    private fun until(seconds: Int = 60, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor advances the main looper by 100 ms, running posted tasks and delayed ones
            // now due. The 20 ms sleep gives background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
    /** The system picker answering the app's last request with [data]. */
    private fun picked(sc: ActivityScenario<MainActivity>, data: Intent) {
        // Takes the intent of the last startActivityForResult and sends it RESULT_OK with data, as
        // the picker would.
        sc.onActivity { a -> shadowOf(a).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) } }
        rule.waitForIdle()
    }
    private fun media(coll: Uri, name: String, bytes: ByteArray): Uri {
        // Inserts a row named name into the collection; the !! fails the test if the insert
        // returns null.
        val u = app.contentResolver.insert(coll, ContentValues().apply { put("_display_name", name) })!!
        app.contentResolver.openOutputStream(u)!!.use { it.write(bytes) }
        return u
    }

    /** What Android's media reader finds in the video at [u]: a minute of [w]x[h]. */
    private fun minute(u: Uri, w: Int, h: Int) {
        // Robolectric's MediaMetadataRetriever returns only metadata registered for the same data
        // source. Registering 60 000 ms and w×h for u makes the app read the video as a minute at
        // that size.
        val src = org.robolectric.shadows.util.DataSource.toDataSource(app, u)
        for ((k, v) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "60000",
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$w", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$h"))
            ShadowMediaMetadataRetriever.addMetadata(src, k, v)
    }

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        Prefs.level = "pro"
        // Installed after the keystore hook and before any media() insert.
        MediaStoreStandIn.install()
    }

    /**
     * Paddock.open is reset so the next test does not start with it set.
     */
    @After fun end() { Paddock.open.value = null }

    /** A day of [car] at [track] with one session and its telemetry; with [video], the camera's video attached. */
    private fun session(track: String, car: Car, video: Boolean): TrackSession {
        // Starts one hour in the past, so the session lies fully before now.
        val t0 = System.currentTimeMillis() - 3_600_000
        // Speed in km/h swings between 50 and 130. One cycle takes 2π × 3100 ≈ 19 478 ms.
        val speed = { t: Long -> 90 + 40 * sin(t / 3100.0) }
        val csv = StringBuilder("Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap\n")
        // 1 200 rows at 100 ms spacing cover 0 to 119.9 s; the lap is 1 + i/400, giving laps 1, 2
        // and 3 of 400 samples each.
        for (i in 0 until 1200) csv.append("${i / 10.0},${46.8 + i * 1e-5},6.5,${speed(t0 + i * 100L)},0,0,${1 + i / 400}\n")
        TelemetryStore.file(app, "m$t0.csv").writeText(csv.toString())
        // The camera films 60 000 ms from t0 with the same speed function as its world, so the
        // video and the telemetry agree; the media reader then sees 1920x1080.
        val u = if (!video) null else media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "GX010001.MP4",
            GoProCamera(world = speed).film(t0, 60_000).file).also { u ->
            minute(u, 1920, 1080)
        }
        Repo.saveCar(car)
        // The day of the month is 1 + t0 % 9, from 1 to 9, so a single digit follows the 0.
        val day = TrackDay(track = track, date = "2026-07-0${1 + (t0 % 9)}", carId = car.id)
        Repo.saveDay(day)
        // durationMs matches the 1 200 samples of 100 ms. The video starts at t0 so the two line
        // up; without a video the fields are "" and 0.
        val s = TrackSession(dayId = day.id, startedAt = t0, durationMs = 120_000, telemetry = "m$t0.csv",
            video = u?.toString() ?: "", videoStartMs = if (u != null) t0 else 0L)
        Repo.saveSession(s)
        return s
    }

    private fun openSession(s: TrackSession, track: String) {
        // Navigation follows the app: the days list, then the track's day, then the session titled
        // with its number.
        tap(text(R.string.nav_days)); tap(track); tap(text(R.string.session_title, s.number))
    }

    /** The run's WebDAV server as the NAS, reached over Wi-Fi. */
    private fun nasOnWifi() {
        val dav = Properties().apply { File("target/webdav/webdav.properties").inputStream().use { load(it) } }
        // One plain-HTTP address with a custom port and a folder name new to each call.
        Nas.store.save(Nas.store.settings().copy(a1 = NasAddress(dav.getProperty("host"),
            port = dav.getProperty("http_port").toInt(), customPort = true), folder = "v" + System.nanoTime(), user = dav.getProperty("user")))
        Nas.store.setPass(dav.getProperty("pass"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network reports Wi-Fi with internet, so the video sync counts the NAS as
        // reachable.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test fun theVideoSyncLevelSetOnItsCardStartsTheVideoSync() {
        nasOnWifi()
        // Starting from level 0, the change to 2 can only come from the slider.
        VideoNas.level = 0
        Folds.set("set_vsync", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(text(R.string.nav_settings))
            // The last node with SetProgress is taken as the video sync slider and set to 2.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            rule.waitForIdle()
        }
        // Checked after the scenario is closed, so the level was saved and not only shown.
        assertEquals(2, VideoNas.level)
        // Drains Robolectric's queue of started services until it returns null, collecting their
        // class names.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), VideoSyncService::class.java.name in started)
    }

    @Test fun galleryShowsTheCarsPhotosAndVideosPlaysSharesAndFetchesBack() {
        val car = Car(name = "Clio Cup")
        // A session without a video, so its video comes from the picker below.
        val s = session("Dijon", car, video = false)
        // a NAS that holds the session's light video only (kept there after a sync)
        nasOnWifi()
        // The session's light video is marked as kept on the NAS only.
        VideoNas.setNasOnly("${s.id}/light", true)
        val photo = java.io.ByteArrayOutputStream().also {
            // A 320x200 bitmap encoded as PNG at quality 100.
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val img = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "piste.png", photo)
        // A 10 s clip from the session's start time.
        val vid = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Embarquee.mp4", GoProCamera().film(s.startedAt, 10_000).file)
        listOf("day_photos", "day_sessions", "s_video").forEach { Folds.set(it, true) }
        Folds.set("car_media", true)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            tap(text(R.string.nav_days)); tap("Dijon")
            // a photo imported into the day, a video into the session, through their pickers
            tap(text(R.string.ph_gallery)); picked(sc, Intent().setData(img))
            // The picked photo has been imported into the day.
            until { Repo.day(s.dayId)!!.photos.size == 1 }
            tap(text(R.string.session_title, s.number))
            tap(text(R.string.vid_pick)); picked(sc, Intent().setData(vid))
            // The picked video lands in videoMore, not in the main video field.
            until { Repo.session(s.id)!!.videoMore.isNotEmpty() }
            tap(text(R.string.nav_garage)); tap("Clio Cup")
            tap(text(R.string.gal_open_car, 3))
            assertTrue(shows(text(R.string.gal_photos, 1)) && shows(text(R.string.gal_session, s.number)))
            // The gallery lists the imported video by name and the NAS-only light video by its
            // label.
            assertTrue(shows("Embarquee", true) && shows(text(R.string.vs_k_light)))
            // play and share the imported video
            tap("▶")
            val play = shadowOf(app).nextStartedActivity
            // Play opens the imported video's URI with ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW to vid, play.action to play.data)
            tap(text(R.string.share))
            // Share starts a chooser whose EXTRA_INTENT holds the send intent.
            val send = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(vid, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            // fetch the NAS-only video back: the video sync service starts its pass
            tap(text(R.string.vs_fetch))
            // Asking for the fetch clears the NAS-only mark at once.
            assertTrue(VideoNas.nasOnlyOf(s.id).isEmpty())
            val asked = shadowOf(app).nextStartedService
            assertEquals(VideoSyncService::class.java.name, asked.component!!.className)
            // Robolectric does not run started services, so the service is built from the intent
            // it was asked with and given one start command.
            Robolectric.buildService(VideoSyncService::class.java, asked).create().startCommand(0, 1)
            // the pass stops where the NAS folder is made (a hidden literal in NasClient.ensureDirs)
            until { VideoNas.lastResult.value == "fail" && !VideoNas.busy }
            // The failed pass leaves the session's main video empty.
            assertEquals("", Repo.session(s.id)!!.video)
        }
    }

    @Test fun hudFavouritesHideModulesAndTheEditedLayoutIsSavedAndApplied() {
        val s = session("Magny-Cours", Car(name = "Golf"), video = true)
        Folds.set("set_hud", true)
        listOf("day_sessions", "s_video", "s_vedit").forEach { Folds.set(it, true) }
        // The G-meter starts as a shown favourite, so tapping it hides it.
        HudFav.set("gmeter", true)
        var js = ""
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // favourites: the G-meter is hidden
            tap(text(R.string.nav_settings))
            tap(text(R.string.hud_fav_open))
            tap(text(R.string.hud_n_gmeter))
            // HudFav.hidden now holds the G-meter.
            assertTrue("gmeter" in HudFav.hidden)
        }
        // A second launch, so the editor reads the favourites saved by the first.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            openSession(s, "Magny-Cours")
            tap(text(R.string.hud_edit)); tap(text(R.string.tiles_free))
            tap(text(R.string.hudc_meas))
            val gm = text(R.string.hud_n_gmeter)
            // A hidden module gets no chip at all, neither ● (on) nor ○ (off).
            assertFalse(shows("● $gm") || shows("○ $gm"))
            // a long press switches the first module shown off, then the layout is saved under a name
            val chip = rule.onAllNodesWithText("● ", true).fetchSemanticsNodes().first()
                .config[SemanticsProperties.Text].first().text.removePrefix("● ")
            // The long press goes to the chip whose name was just read.
            rule.onAllNodesWithText("● $chip").onLast().performSemanticsAction(SemanticsActions.OnLongClick)
            rule.waitForIdle()
            assertTrue(shows("○ $chip"))
            tap(text(R.string.hudm_save_as))
            // The name field is the last text input on screen.
            rule.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).onLast().performTextInput("Nuit")
            tap("OK")
            // getValue throws if no layout was saved under Nuit.
            js = HudEdit.saved().getValue("Nuit")
            // In the saved JSON, the module whose resource name matches the chip is off.
            assertFalse(HudLayout.fromJson(js)!!.first { text(hudName(it.id)) == chip }.on)
            tap(text(R.string.done))
        }
        // set_hud is set again before the third launch, which needs the HUD settings card open.
        Folds.set("set_hud", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // the settings card applies the saved layout
            tap(text(R.string.nav_settings))
            tap("Nuit")
            // Tapping the saved name copies its JSON into Prefs.hudLayout exactly.
            assertEquals(js, Prefs.hudLayout)
        }
        // The favourite is restored for later tests.
        HudFav.set("gmeter", true)
    }

    @Test fun playButtonAndIntroSettingsAreSaved() {
        val s = session("Anneau du Rhin", Car(name = "Twingo"), video = true)
        Folds.set("set_play", true)
        listOf("day_sessions", "s_video", "s_vedit").forEach { Folds.set(it, true) }
        // Each setting starts in the opposite state, so every tap below shows a change.
        PlayMode.startBar = false
        PlayIntro.markDone()
        Prefs.introOn = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(text(R.string.nav_settings))
            tap(text(R.string.l409_bar))
            assertTrue(PlayMode.startBar)
            // Reset confirms with its done text.
            tap(text(R.string.l409_reset))
            assertTrue(shows(text(R.string.l409_done)))
            tap(text(R.string.l428_replay))
            // Replay clears the intro's done mark.
            assertFalse(PlayIntro.isDone())
            // the intro: switched on, its title hidden in the editor
            openSession(s, "Anneau du Rhin")
            // The checkbox sits before the intro label.
            tick(text(R.string.mont_intro))
            assertTrue(Prefs.introOn)
            tap(text(R.string.mont_intro_edit))
            tap(text(R.string.limg_title))
            // The shown switch sits after its label, in the title's editor.
            tick(text(R.string.hud_shown), after = true)
            tap(text(R.string.done))
            // Reads the saved intro layout; a missing key reads as "".
            val saved = Montage.introFromJson(Prefs.str("intro_layout", ""))
            assertFalse(saved.first { it.id == "i_title" }.on)
            // Only the title was switched off; the date stays on.
            assertTrue(saved.first { it.id == "i_date" }.on)
        }
    }

    @Test fun aVideoImportedInTheCardIsTheOneItsExportCuts() {
        val s = session("Nogaro", Car(name = "Twingo"), video = false) // telemetry, no video yet
        listOf("day_sessions", "s_video", "s_vedit", "s_vexp").forEach { Folds.set(it, true) }
        // Slow motion off and max resolution, so the cut keeps the source size.
        Prefs.slowOn = false
        ExportRes.mode = "max"
        val vid = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Embarquee.mp4", GoProCamera().film(s.startedAt, 60_000).file)
        // The media reader sees this video as a minute of 1280x720.
        minute(vid, 1280, 720)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            openSession(s, "Nogaro")
            tap(text(R.string.vid_pick)); picked(sc, Intent().setData(vid))
            tap(text(R.string.vid_make))
            // The test waits for the failure text, then checks today's log for the line describing
            // the cut.
            until { shows(text(R.string.vid_fail)) }
            val log = RunLog.fileFor(LocalDate.now())
            // One piece at 1280x720, the size of the imported video rather than the session's
            // original.
            until(10) { log.exists() && "(session ${s.number}, 1 morceaux, 1280x720)" in log.readText() }
        }
    }

    @Test fun cutVerticalResolutionAndSlowMotionReachTheExport() {
        val s = session("Bresse", Car(name = "Saxo"), video = true)
        listOf("day_sessions", "s_video", "s_vedit", "s_vexp").forEach { Folds.set(it, true) }
        Prefs.slowOn = false
        ExportRes.mode = "max"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            openSession(s, "Bresse")
            // chosen laps, none ticked: nothing to cut
            tap(text(R.string.mont_laps))
            tap(text(R.string.vid_make))
            until { shows(text(R.string.mont_no_laps)) }
            // best lap, vertical, 720p, slow motion ×2 over the default 6 s window
            tap(text(R.string.vid_best_only))
            tick(text(R.string.vid_vertical))
            tap(text(R.string.vid_res_hd))
            tick(text(R.string.slow_title))
            tap(text(R.string.slow_x2))
            // ×2 is stored as speed 0.5 with slow motion on, and 720p as "hd".
            assertEquals(Triple("hd", true, 0.5f), Triple(ExportRes.mode, Prefs.slowOn, Prefs.slowSpeed))
            // the estimate: 6 s at half speed
            assertTrue(shows(text(R.string.vsz_sec, 12), true))
            tap(text(R.string.vid_make))
            until { shows(text(R.string.vid_fail)) }
            // the export's one piece (the slow window) in the vertical 720p frame
            val log = RunLog.fileFor(LocalDate.now())
            // Vertical swaps 720p's frame to 720x1280, and the single piece is the slow window.
            until(10) { log.exists() && "(session ${s.number}, 1 morceaux, 720x1280)" in log.readText() }
        }
    }
}
