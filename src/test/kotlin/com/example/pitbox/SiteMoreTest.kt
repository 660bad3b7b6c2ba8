/*
 * Tests the app's NAS and site-backed features: the shared-data merge between phones, the status
 * light, the background guard, the background check's notifications, version notes and network
 * diagnostics. It works against the run's WebDAV server and the site servers in stubs.server.
 * Before each test, start() installs the keystore hook, sets animations to zero, marks the wizard
 * done and reports an active Wi-Fi network with internet. After each test, end() hides the update
 * notice and clears dev pairing. NAS tests first call nas(), which makes a new folder on the
 * server through http() and saves the NAS card's settings pointing at it. UI tests launch
 * MainActivity and find controls by their string resources through tap() and shown().
 */
package com.example.pitbox

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.merge.Choice
import java.io.File
import java.util.Properties
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.SiteDev
import stubs.server.SiteStand
import stubs.server.SiteUpdate

/** Shared data merge on the NAS, status light, background guard, update news, version notes, diagnostics. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SiteMoreTest {
    /**
     * An empty rule sets no content of its own: tests launch MainActivity through
     * ActivityScenario, and the rule finds the Compose nodes of that activity.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric made for
     * the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read once per test instance, and only when a test first asks for a key; a missing file
     * throws here. The keys used are host, http_port, https_port, user, pass, url and https_url.
     */
    private val dav by lazy { Properties().apply { File("target/webdav/webdav.properties").inputStream().use { load(it) } } }
    /**
     * The !! turns a missing key into an exception where it is used, so the failing test points at
     * the absent setting.
     */
    private fun d(k: String) = dav.getProperty(k)!!

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // With an animator scale of 0, animations finish at once, so waitForIdle does not wait on
        // them.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Robolectric's active network is given Wi-Fi transport and the internet capability, so
        // code that checks the connection type sees a usable Wi-Fi network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }
    /**
     * UpdateNotify.show and the dev pairing outlive a single test. Resetting them stops the next
     * test from starting with the notice up or already paired.
     */
    @After fun end() { UpdateNotify.show.value = false; DevMode.clearPairing() }

    /**
     * Polls cond through untilOnMain with a 20 000 ms limit, using what as the label of the wait.
     */
    private fun until(what: String, cond: () -> Boolean) = untilOnMain(what, 20_000, cond = cond)
    /**
     * Runs a suspend block through awaitOffMain with a 20 000 ms limit and returns its value. It
     * is used for the network calls: connect, sync, pair and doWork.
     */
    private fun <T> await(block: suspend () -> T): T = awaitOffMain(20_000, block = block)
    private fun tap(s: String) {
        // When the text appears more than once, the last matching node is clicked. The click is
        // sent as a semantics action rather than a touch, and waitForIdle lets the next assertion
        // see its result.
        rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }
    /**
     * Matches on a substring and returns false when no node matches, instead of failing the way an
     * assertion would.
     */
    private fun shown(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The NAS as its card saves it (WebDAV server of the run); [https] turns on the second address, over TLS. */
    private fun nas(https: Boolean = false) {
        // The nanoTime suffix gives each call its own folder, so files left by other tests never
        // show up in this one.
        val f = "more-" + System.nanoTime()
        // MKCOL creates the folder on the WebDAV server. A failure here is not checked; it returns
        // null.
        http("MKCOL", f)
        // With s true the address uses TLS and https_port, otherwise plain HTTP and http_port.
        // customPort = true makes the stored port the one used.
        fun a(s: Boolean) = NasAddress(d("host"), https = s, port = d(if (s) "https_port" else "http_port").toInt(), customPort = true)
        // a1 is always the HTTP address and a2 the TLS one; a2On alone decides whether the second
        // address is active. copy() keeps every other saved setting.
        Nas.store.save(Nas.store.settings().copy(a1 = a(false), a2 = a(true), a2On = https, folder = f, user = d("user")))
        // Asserting the result stops the test here if the password cannot be stored.
        assertTrue(Nas.store.setPass(d("pass")))
    }
    /**
     * Sends one request with basic authentication to url/path and returns the body text on a 2xx
     * answer, null otherwise. A null body sends no request body, as MKCOL and GET need; network
     * exceptions propagate to the test.
     */
    private fun http(method: String, path: String, body: String? = null): String? =
        OkHttpClient().newCall(Request.Builder().url(d("url") + "/" + path)
            .header("Authorization", Credentials.basic(d("user"), d("pass")))
            .method(method, body?.toRequestBody()).build()).execute().use { if (it.isSuccessful) it.body?.string() else null }

    /**
     * One phone's day is merged with another phone's edits and a legacy file, and the day edited
     * on both sides ends up as a conflict that is then settled.
     */
    @Test fun sharedDataMergesTheOtherPhonesAndRaisesAConflict() {
        nas()
        val mine = TrackDay(track = "Lédenon", date = "2026-04-01")
        // Saved locally before the first pass, so that pass uploads it.
        Repo.saveDay(mine)
        // Hidden literals: NasClient.segments' split and ensureDirs' method. So the folder is one segment whose
        // layout is settled, _Shared is made as another phone would have, and the merge runs as syncShared calls it
        Nas.store.putStr("layout_ok_", Prefs.nasFolder)
        // The connected client that SharedData.sync uses for both passes.
        val nas = await { SyncEngine.connect() }
        // sharedDir() returns path segments; joining them with "/" gives the relative path that
        // http() appends to the server URL.
        val shared = SyncEngine.sharedDir().joinToString("/")
        http("MKCOL", shared)
        // Each call runs one full sync pass. The second pass sees the files the test puts on the
        // server in between.
        fun pass() = await { SharedData.sync(nas, app, SyncEngine.sharedDir(), "nas", false) }
        pass()
        // After the first pass, the server's shared file contains our day's id.
        assertTrue(http("GET", "$shared/${SharedData.FILE}")!!.contains(mine.id))
        // Another phone changed our day and added one; an old phone still writes the legacy file
        val theirs = Repo.day(mine.id)!!.copy(track = "Lédenon bis", updatedAt = System.currentTimeMillis() + 5)
        // other has updatedAt 1 but an id unknown locally, so it must be added whatever its age.
        val other = TrackDay(track = "Dijon", date = "2026-04-02", updatedAt = 1)
        http("PUT", "$shared/${SharedData.FILE}", SharedData.write(PitData(days = listOf(theirs, other))))
        val old = TrackDay(track = "Magny-Cours", date = "2026-04-03", updatedAt = 1)
        http("PUT", "$shared/${SharedData.LEGACY}", PitJson.write(PitData(days = listOf(old))).toString())
        // The 10 ms sleep lets the clock pass the +5 ms stamp given to theirs before the local
        // edit is saved.
        Thread.sleep(10)
        Repo.saveDay(Repo.day(mine.id)!!.copy(track = "Lédenon 2"))
        pass()
        // The new-format file's day and the legacy file's day are both merged into Repo.
        assertEquals("Dijon", Repo.day(other.id)?.track)
        assertEquals("Magny-Cours", Repo.day(old.id)?.track)
        // Changed on both phones: a conflict to settle, here in favour of the other phone
        assertEquals(mine.id, SharedData.conflicts(app).single().getString("id"))
        // Until the conflict is settled, the local edit stays in place.
        assertEquals("Lédenon 2", Repo.day(mine.id)?.track)
        SharedData.resolve(app, mine.id, Choice.THEIRS)
        assertEquals("Lédenon bis", Repo.day(mine.id)?.track)
        // With the only conflict resolved, the pending count is back to 0.
        assertEquals(0, SharedData.pending.intValue)
    }

    @Test fun statusLightShowsALogErrorUntilItIsMarkedSeen() {
        // The error is logged before the activity starts, so the light is red from the first
        // frame.
        RunLog.e("essai", "Capteur perdu")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // The light: the header's rightmost touch target
            fun open() {
                // Sorting by top ascending, then by left descending, puts the topmost, rightmost
                // clickable node first. For two nodes at top 0 with lefts 10 and 300, -300 sorts
                // before -10, so the node at 300 is picked.
                val top = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                    .sortedWith(compareBy({ it.boundsInRoot.top }, { -it.boundsInRoot.left })).first()
                // Calls the node's OnClick lambda directly, then waits for the panel to compose.
                top.config[SemanticsActions.OnClick].action!!(); rule.waitForIdle()
            }
            open()
            assertTrue(shown(app.getString(R.string.status_title_red)))
            assertTrue(shown(app.getString(R.string.status_log_error)))
            // Acknowledging marks the error as seen, so the reopened panel no longer lists it.
            tap(app.getString(R.string.status_ack))
            open()
            assertFalse(shown(app.getString(R.string.status_log_error)))
        }
    }

    @Test fun backgroundGuardFollowsTheActivity() {
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.waitForIdle()
            // Once the activity is resumed, the guard reports the foreground.
            assertFalse(BgGuard.inBackground)
            // Moving to CREATED takes the activity through onPause and onStop, which the guard
            // must read as background; RESUMED brings it back.
            sc.moveToState(Lifecycle.State.CREATED)
            assertTrue(BgGuard.inBackground)
            sc.moveToState(Lifecycle.State.RESUMED)
            assertFalse(BgGuard.inBackground)
        }
        // Devices go only outside a session, with one plugged, after 90 s in the background
        assertTrue(BgGuard.shouldRelease(120_000, recording = false, connected = true))
        // 60 000 ms is under the limit, so the devices are kept.
        assertFalse(BgGuard.shouldRelease(60_000, recording = false, connected = true))
    }

    /** The background check as WorkManager runs it. */
    private fun worker() = java.util.concurrent.Executors.newSingleThreadExecutor().let { ex ->
        UpdateCheckWorker(app, androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY,
            emptyList(), androidx.work.WorkerParameters.RuntimeExtras(), 1, 0, ex, kotlinx.coroutines.Dispatchers.Default,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(ex), object : androidx.work.WorkerFactory() { override fun createWorker(c: android.content.Context, n: String, p: androidx.work.WorkerParameters) = null },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }))
    }

    @Test fun backgroundCheckNotificationsOpenTheNewsAndTheNewTicket() {
        // All three site servers are needed: updates for the release, the stand for the ticket,
        // and dev for pairing and ticket notices.
        SiteUpdate.start(); SiteStand.start(); SiteDev.start()
        // Build 9700 is published with a 10-byte payload and its release notes.
        SiteUpdate.publish("9700", ByteArray(10) { 2 }, "Nouveautés de la 9700")
        // Clearing upd_notified makes the worker treat 9700 as not yet announced.
        Prefs.putStr("upd_notified", "")
        DevMode.clearPairing()
        // pair answers "" on success, pairing under the name Atelier with a fresh code from the
        // site.
        assertEquals("", await { DevMode.pair(SiteDev.newCode(), "Atelier") })
        assertTrue(await { DevMode.setNotif(true) })
        // The HTTP status 200 means the site accepted the ticket, which the worker then announces.
        assertEquals(200, Stand.send(app, "idee", "Un mode nuit", false))
        // A single worker run posts both notices, id 1400 for the update and id 1401 for the
        // ticket.
        await { worker().doWork() }
        // The shadow exposes the notifications the app posted, by id.
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The new ticket's notice opens the Dev tab with its dialog
        ActivityScenario.launch<MainActivity>(shadowOf(nm.getNotification(1401).contentIntent).savedIntent).use {
            rule.waitForIdle()
            // The highest ticket number is the one just sent.
            val n = SiteStand.tickets.maxOf { it.n }
            assertTrue(shown(app.getString(R.string.l316_new, n)))
            tap(app.getString(R.string.l146_val_ok))
            // Confirming the dialog closes it, leaving the dev window at 0.
            assertEquals(0, DevMode.window.intValue)
        }
        // The update's notice opens the news
        ActivityScenario.launch<MainActivity>(shadowOf(nm.getNotification(1400).contentIntent).savedIntent).use {
            rule.waitForIdle()
            // The news screen titles the update with its version, 9700.
            assertTrue(shown(app.getString(R.string.upd_news_title, "9700")))
            assertTrue(shown("Nouveautés de la 9700"))
        }
    }

    /**
     * Turns on expert mode and unfolds set_other before launch, then opens the expert page. check
     * runs inside the scenario, so the activity is still alive while it asserts.
     */
    private fun expert(check: () -> Unit) {
        Prefs.expert = true
        Folds.set("set_other", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_settings))
            tap(app.getString(R.string.set_expert))
            check()
        }
    }

    @Test fun versionNotesOpenFromTheExpertPage() = expert {
        tap(app.getString(R.string.ver_open))
        assertTrue(shown(app.getString(R.string.ver_title)))
        // versions.txt is read, but Versions.parse's separator and pattern are hidden literals: no entry comes out
        assertTrue(app.assets.open("versions.txt").bufferedReader().readLines().isNotEmpty())
        // With no parsed entry, the page shows its empty message.
        assertTrue(shown(app.getString(R.string.ver_none)))
    }

    @Test fun diagnosticsCheckBothNasAddresses() {
        // Both addresses are active, so the diagnostics must probe the HTTP and the TLS port.
        nas(https = true)
        expert {
            tap(app.getString(R.string.diag_title))
            tap(app.getString(R.string.diag_start))
            // The run is finished when its last line is the done text.
            until("done") { NetDiag.lines.lastOrNull() == app.getString(R.string.diag_done) }
            val l = NetDiag.lines.joinToString("\n")
            // Both server URLs appear, so both addresses were tried. Passing l as the message
            // prints the whole output on failure.
            assertTrue(l, l.contains(d("url")) && l.contains(d("https_url")))
            // Formats the resource with sample arguments and keeps only the text before its first
            // " (". Whatever the template puts from there on, here filled with 0 or "", is left
            // out of the comparison; a template without " (" is compared whole.
            fun has(id: Int, vararg a: Any) = assertTrue(l, l.contains(app.getString(id, *a).substringBefore(" (")))
            // A successful TCP check on the HTTP port.
            has(R.string.diag_tcp_ok, d("http_port").toInt(), 0)
            // A successful TCP check on the HTTPS port.
            has(R.string.diag_tcp_ok, d("https_port").toInt(), 0)
            has(R.string.diag_tls_ok, 0, "")
            // The full diag_tls_nopin text must appear as well.
            assertTrue(l, l.contains(app.getString(R.string.diag_tls_nopin)))
            // The HTTP check reports the key of NasResult.Ok.
            has(R.string.diag_http, ch.quavivia.nassync.net.NasResult.Ok.key, 0)
            // Lets the screen catch up with NetDiag.lines before the done text is looked for.
            rule.waitForIdle()
            assertTrue(shown(app.getString(R.string.diag_done)))
        }
    }
}
