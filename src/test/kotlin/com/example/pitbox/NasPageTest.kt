/*
 * Runs the app's sync pieces against the live WebDAV server and then drives MainActivity's Compose
 * screens by tapping visible text. Each test first shapes the server over raw HTTP, as another
 * device would leave it. It then calls the app's sync objects (SharedData, Trash, the orphan
 * scan), taps through the UI, and checks Repo, the store and the server files afterwards.
 * configure gives each test its own account folder. Tests that talk to the server call it before
 * nas(), which builds its client from Prefs.nasConfig().
 */
package com.example.pitbox

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasResult
import java.io.File
import java.util.Properties
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The backup page's pieces (conflicts, deletion guard, matrix) and the orphans card, from MainActivity, against the
 * WebDAV server of the run (stubs/webdav/start.sh, found through target/webdav/webdav.properties).
 */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NasPageTest {
    /**
     * The rule launches no activity; each test starts MainActivity through ActivityScenario, and
     * the rule finds that activity's Compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test class is constructed, so a missing properties file fails every test
     * before any setup runs.
     */
    private val dav = Properties().apply { File("target/webdav/webdav.properties").inputStream().use { load(it) } }
    private val user get() = dav.getProperty("user")
    private val pass get() = dav.getProperty("pass")

    // The server as another device leaves it, over plain HTTP.
    private val http = OkHttpClient()
    /**
     * Each list element becomes one encoded path segment, so a name like "orphan+1.csv" is sent
     * escaped. Returns the body only on a 2xx status, so null means the request failed; the orphan
     * test relies on this to see that GET finds nothing after deletion.
     */
    private fun call(method: String, path: List<String>, body: String? = null): String? {
        val url = dav.getProperty("url").toHttpUrl().newBuilder().apply { path.forEach { addPathSegment(it) } }.build()
        val req = Request.Builder().url(url).header("Authorization", Credentials.basic(user, pass))
            .method(method, body?.toRequestBody()).build()
        return http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    }
    /**
     * Issues MKCOL for each prefix in turn: [f, "_System", "devices"] makes f, then f/_System,
     * then f/_System/devices. Results are ignored, so an existing collection does not fail the
     * test.
     */
    private fun mkcol(path: List<String>) = path.indices.forEach { call("MKCOL", path.take(it + 1)) }
    private fun put(path: List<String>, body: String) = assertTrue(call("PUT", path, body) != null)

    private fun shows(s: String) =
        assertTrue("« $s » not shown", rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty())
    /**
     * By default the last node showing the text is clicked, or the first when asked. The wait for
     * idle lets the next assertion see the recomposed screen.
     */
    private fun tap(s: String, first: Boolean = false) {
        rule.onAllNodesWithText(s).let { if (first) it.onFirst() else it.onLast() }.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** The NAS as the NAS card saves it, in a fresh account folder (with its device registry). */
    private fun configure(): String {
        // nanoTime keeps every test's server state in a separate folder, so earlier runs cannot
        // leave conflicts or trash behind.
        val f = "page-" + System.nanoTime()
        mkcol(listOf(f, "_System", "devices"))
        Nas.store.save(Nas.store.settings().copy(folder = f, user = user,
            a1 = NasAddress(dav.getProperty("host"), https = false, port = dav.getProperty("http_port").toInt(), customPort = true)))
        assertTrue(Nas.store.setPass(pass))
        Nas.store.firstSendAt = 1L
        return f
    }
    /**
     * Asserting Ok here makes a bad server setup fail at connect rather than somewhere inside a
     * sync pass.
     */
    private fun nas() = NasClient(Prefs.nasConfig()).also { assertEquals(NasResult.Ok, it.connect()) }

    /** What tapping the sync's last notification opens (its launcher alias resolved to MainActivity, as Android does). */
    private fun openNotice(): Intent {
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The saved intent targets a launcher alias, so it is copied and pointed at MainActivity
        // for ActivityScenario to launch it.
        return Intent(shadowOf(nm.allNotifications.last().contentIntent).savedIntent).setClass(app, MainActivity::class.java)
    }

    @Before fun start() {
        // Installed before anything reaches the store, because setPass in configure writes the
        // password through the keystore.
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // With the wizard marked done, MainActivity opens on its normal screens instead of the
        // wizard's steps.
        Prefs.wizardDone = true
        Nas.clearProblem()
    }

    @Test fun aConflictFromTheSharedDataIsSettledInTheDialog() {
        val f = configure()
        val dir = SyncEngine.sharedDir(f)
        mkcol(dir)
        val car = Car(name = "Clio ici")
        Repo.saveCar(car)
        // The first pass writes the shared file and the common base that the second pass compares
        // against.
        SharedData.sync(nas(), app, dir, "nas", false) // first pass: the shared file and the base
        // Both devices change the car before the next pass.
        val shared = JSONObject(call("GET", dir + SharedData.FILE)!!)
        val cars = shared.getJSONArray("cars")
        for (i in 0 until cars.length()) cars.getJSONObject(i).takeIf { it.optString("id") == car.id }
            ?.put("name", "Clio là-bas")?.put("updatedAt", System.currentTimeMillis() + 5000)
        put(dir + SharedData.FILE, shared.toString())
        Repo.saveCar(Repo.data.cars.first { it.id == car.id }.copy(name = "Clio modifiée ici"))
        Thread.sleep(1100) // Apache gives a weak ETag (no If-Match) to a file changed within the second
        // Both sides now differ from the base, and the assertion below expects exactly one
        // conflict, for this car.
        SharedData.sync(nas(), app, dir, "nas", false)
        assertEquals(car.id, SharedData.conflicts(app).single().optString("id"))
        // The notice opens the backup page on the conflict; "keep theirs" settles it.
        ActivityScenario.launch<MainActivity>(openNotice()).use {
            rule.waitForIdle()
            tap(app.getString(ch.quavivia.nassync.R.string.ns_conflict_keep_theirs))
        }
        assertEquals("Clio là-bas", Repo.data.cars.first { it.id == car.id }.name)
        assertTrue(SharedData.conflicts(app).isEmpty())
    }

    @Test fun aMassDeletionIsHeldThenRefusedThenAllowed() {
        val f = configure()
        val trash = SyncEngine.root(f) + "_Trash"
        mkcol(trash)
        // Twenty snapshots past the 30 days on the NAS: all of the folder would go.
        (1..20).forEach { put(trash + "2020-01-01_day_$it.json", "{}") }
        Trash.sync(nas(), app, trash)
        assertEquals(1, NasGuard.pending().size)
        // The same count fills both placeholders of the guard text, e.g. 20 and 20 for the first
        // request.
        val text = { n: Int -> app.getString(ch.quavivia.nassync.R.string.ns_guard_text, n, n) }
        ActivityScenario.launch<MainActivity>(openNotice()).use {
            rule.waitForIdle()
            tap(text(20), first = true)
            tap(app.getString(ch.quavivia.nassync.R.string.ns_guard_no))
            assertTrue(NasGuard.pending().isEmpty())
            // After the refusal, the same twenty files raise no new request and all stay on the
            // NAS.
            Trash.sync(nas(), app, trash) // refused: not asked again, nothing deleted
            assertTrue(NasGuard.pending().isEmpty())
            assertEquals(20, nas().list(trash).size)
            // One more: a new request, allowed this time.
            put(trash + "2020-01-01_day_21.json", "{}")
            Trash.sync(nas(), app, trash)
            rule.waitForIdle()
            tap(text(21), first = true)
            tap(app.getString(ch.quavivia.nassync.R.string.ns_guard_yes))
        }
        // After "yes", this pass carries out the deletion, leaving the folder empty.
        Trash.sync(nas(), app, trash)
        assertEquals(0, nas().list(trash).size)
    }

    @Test fun theBackupMatrixShowsAndTicks() {
        configure()
        val photos = BackupRoutes.get("bk_photos_nas")
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra(Nas.EXTRA_OPEN, "sync")).use {
            rule.waitForIdle()
            shows(app.getString(R.string.bk2_what_title))
            shows(app.getString(R.string.bk2_r_cardio))
            shows(app.getString(R.string.bk2_keep_hint))
            // The first cell that can be ticked: photos to the NAS.
            rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
        }
        assertEquals(!photos, BackupRoutes.get("bk_photos_nas"))
    }

    @Test fun theSyncCardsRedrawAtOnceAfterAChange() {
        // Opens the settings fold that holds the NAS card, so its edit button can be tapped.
        Folds.set("set_nas", true)
        val charging = app.getString(ch.quavivia.nassync.R.string.ns_charging)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_settings))
            tap(app.getString(R.string.set_nas_edit))
            tap(app.getString(R.string.bk2_nas))
            tap(charging)
            assertTrue(Nas.store.settings().chargingOnly)
            tap(charging) // the second tap reads the value the first one saved
            assertFalse(Nas.store.settings().chargingOnly)
            tap(app.getString(ch.quavivia.nassync.R.string.ns_bk_encrypt))
            shows(app.getString(ch.quavivia.nassync.R.string.ns_bk_phrase))
        }
    }

    @Test fun orphansOnThePhoneAndTheNasAreFoundAndDeleted() {
        val f = configure()
        val tel = SyncEngine.sharedDir(f) + "telemetry"
        mkcol(tel)
        put(tel + "orphan-nas.csv", "t,v")
        put(tel + "orphan+1.csv", "t,v") // listed with a plain plus in its href
        val local = File(TelemetryStore.dir(app), "orphan-here.csv").apply { writeText("t,v") }
        // Dated two days back, so the scan counts it as an orphan on the phone.
        local.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L)
        // A recorded successful sync makes the app treat its NAS listing as fresh before the scan.
        Prefs.recordSync("ok") // as a finished pass leaves it: the NAS listing is fresh
        shadowOf(app).grantPermissions(Orphans.videoPerm())
        Folds.set("set_orphans", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_settings))
            tap(app.getString(R.string.orph_scan))
            // Waits for the text reporting 2 orphans found on the NAS and 0 for the other
            // placeholder: the two CSV files put above.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(app.getString(R.string.orph_nas_found, 2, 0)).fetchSemanticsNodes().isNotEmpty() }
            tap(app.getString(R.string.orph_delete))
            // The same label is tapped a second time to go on with the deletion.
            tap(app.getString(R.string.orph_delete))
            // Three deleted in total: the local file plus the two on the NAS, the plus-sign name
            // included.
            rule.waitUntil(10_000) { rule.onAllNodesWithText(app.getString(R.string.orph_done, 3)).fetchSemanticsNodes().isNotEmpty() }
        }
        assertTrue(!local.exists())
        assertEquals(null, call("GET", tel + "orphan-nas.csv"))
        assertEquals(null, call("GET", tel + "orphan+1.csv"))
    }
}
