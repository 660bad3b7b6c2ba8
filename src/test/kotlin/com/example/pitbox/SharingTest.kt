/*
 * Tests circuit sharing, .pbx export and import, the online friends space, feedback replies and
 * nearby sync against the SiteCircuits, SiteFriends, SiteStand and SiteDev servers started before
 * each test. Most tests call the app's objects directly and use Compose only to check a screen or
 * dialog, set through the compose rule or shown by a launched MainActivity. Waits go through
 * until, which polls on the main thread, and await, which runs a suspend call off it, each for up
 * to 15 s. ring and ringDay make a synthetic GPS ring with its telemetry file and finish line,
 * shared by the corner, finish-line and export tests. The friends test plays two phones in turn by
 * saving and restoring the account's preferences and keystore entry through leave and enter.
 */
package com.example.pitbox

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.io.File
import java.time.LocalDate
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import org.json.JSONObject
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.SiteCircuits
import stubs.server.SiteDev
import stubs.server.SiteFriends
import stubs.server.SiteStand

/** Circuits and sharing against the site's stand-in, and nearby sync with a second phone on the Nearby stand-in. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingTest {
    /**
     * Ordered before the compose rule, which launches a ComponentActivity; the activity is
     * registered with the shadow package manager so that launch can resolve it. The base statement
     * is returned unchanged.
     */
    @get:Rule(order = 0) val activity = TestRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }
    @get:Rule(order = 1) val rule = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The keystore is installed before any code asks for keys, and the four servers are started
     * before any call reaches them.
     */
    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        SiteCircuits.start(); SiteFriends.start(); SiteStand.start(); SiteDev.start()
    }

    /**
     * Polls cond on the main thread for up to 15 000 ms; what names the condition being waited
     * for.
     */
    private fun until(what: String, cond: () -> Boolean) = untilOnMain(what, 15_000, cond = cond)
    /**
     * Runs the suspend block off the main thread and returns its result, waiting up to 15 000 ms.
     */
    private fun <T> await(block: suspend () -> T): T = awaitOffMain(15_000, block = block)
    /**
     * Unlike ScreensTest, the first match is clicked.
     */
    private fun tap(s: String) {
        rule.onAllNodesWithText(s).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }
    /**
     * A boolean check, not an assertion, matching any node whose text contains s, so it can be
     * polled by until.
     */
    private fun shown(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** A ring of 300 m driven [laps] times, slow at four corners, as a RaceBox CSV; and its finish line. */
    private fun ring(laps: Double, lat0: Double = 46.2, lon0: Double = 7.3): Pair<String, List<Double>> {
        // 111 320 m per degree of latitude; a degree of longitude shrinks by cos(latitude), which
        // turns metres east into degrees.
        val r = 300.0; val mLat = 111_320.0; val mLon = mLat * Math.cos(Math.toRadians(lat0))
        val sb = StringBuilder("Time,Latitude,Longitude,Speed (km/h),GForceX,GForceY,Lap\n")
        // Starts at θ = 0.05 rad, just past the finish line at θ = 0, so the first lap opens with
        // a crossing ahead of it.
        var th = 0.05; var t = 0.0; var lastV = 42.0
        while (th < 0.05 + laps * 2 * Math.PI) {
            // Speed in m/s runs from 18 to 42, with the cosine's four troughs at θ = π/2, π, 3π/2
            // and 2π and peaks between them, e.g. 42 m/s (151.2 km/h) at θ = π/4.
            val v = 30 + 12 * Math.cos(4 * (th - Math.PI / 4))
            // One row every 0.5 s: time, position, speed in km/h, longitudinal g from the change
            // in speed over 0.5 s, lateral g as v²/r, and the lap number from full turns plus one.
            sb.append("%.2f,%.7f,%.7f,%.1f,%.3f,%.3f,%d\n".format(java.util.Locale.ROOT, t,
                lat0 + r * Math.sin(th) / mLat, lon0 + r * Math.cos(th) / mLon, v * 3.6,
                (v - lastV) / 0.5 / 9.81, v * v / r / 9.81, (th / (2 * Math.PI)).toInt() + 1))
            // The angle advances by the distance covered in 0.5 s over the radius.
            lastV = v; th += v * 0.5 / r; t += 0.5
        }
        // The finish line is a 60 m segment on latitude lat0 crossing the ring at its easternmost
        // point, from 270 m to 330 m east of the centre, as [lat, lon, lat, lon].
        return sb.toString() to listOf(lat0, lon0 + (r - 30) / mLon, lat0, lon0 + (r + 30) / mLon)
    }

    /** A day on the ring with one session and its telemetry file. */
    private fun ringDay(track: String, circuitId: String = ""): Pair<TrackDay, TrackSession> {
        // The nanosecond time keeps each call's file name apart.
        val name = "ring-${System.nanoTime()}.csv"
        // 3.3 laps from θ = 0.05 cross the line at 2π, 4π and 6π, which leaves two whole laps
        // between crossings.
        File(TelemetryStore.dir(app), name).writeText(ring(3.3).first)
        val d = TrackDay(track = track, date = "2026-06-01", circuitId = circuitId)
        val s = TrackSession(dayId = d.id, telemetry = name)
        Repo.saveDay(d); Repo.saveSession(s)
        return d to s
    }

    @Test fun sharedCircuitsHelloSyncProposeAndDevPane() {
        CircuitShare.share = true
        // Gives this phone's id the dev role on the circuits server, so the hello below returns
        // "dev".
        SiteCircuits.role(Stand.id, "dev")
        CircuitShare.hello(app)
        until("role from hello") { CircuitShare.role == "dev" }
        // First phone on this circuit: its corners go up, then come back as the shared set
        val path = (0 until 200).map { 46.5 + 0.002 * Math.sin(it / 31.8) to 6.6 + 0.003 * Math.cos(it / 31.8) }
        val mine = listOf(CircuitCorners.Fc(1, "Épingle", 46.502, 6.6), CircuitCorners.Fc(2, "", 46.5, 6.603))
        // With no shared set yet, the phone's own corners, one of them unnamed, are sent and come
        // back as the shared set.
        await { CircuitShare.sync("t_ovale", "Ovale", path, emptyList()) { mine } }
        assertEquals(setOf("Épingle", ""), CircuitShare.set("t_ovale")!!.list.map { it.name }.toSet())
        // A tester's proposal waits for a developer, who sees it in the Dev pane and publishes it
        val pub = CircuitShare.cached("t_ovale")!!
        // Clearing the role makes the next proposal a tester's, which waits as "pending".
        SiteCircuits.role(Stand.id, "")
        val res = await {
            // Proposes against the cached set's skey and version, renaming each corner "Virage n".
            CircuitShare.propose("t_ovale", pub.skey, pub.ver, mine.map { it.copy(name = "Virage ${it.n}") }, null, null, emptyList())
        }
        assertEquals("pending", res)
        SiteCircuits.role(Stand.id, "dev")
        // The developer's next hello counts it on the Dev tab's badge
        CircuitShare.hello(app)
        // The dev's next hello reports the one waiting proposal on the to-do counter.
        until("to-do count") { CircuitShare.todo.intValue == 1 }
        rule.setContent { CircuitsDevScreen() }
        until("pending listed") { shown(app.getString(R.string.cs_dev_pending)) && shown("Ovale") }
        val v = await { CircuitShare.pending() }!!.first()
        assertTrue(checkOnline(v))
        // The first version came from sync; publishing the proposal raises the track to version 2.
        assertEquals(2, await { CircuitShare.track(pub.skey) }.first!!.ver)
    }

    @Test fun cornerEditorShowsTheSharedNumberedCorners() {
        CircuitShare.share = true
        val (d, s) = ringDay("Anneau du test")
        // The same file ringDay wrote, read back through TelemetryStore, with traces built for
        // laps 1 and 2.
        val t = TelemetryStore.loadFile(app, s.telemetry)!!.data
        val traces = RaceAnalysis.traces(t, listOf(1, 2))
        rule.setContent { CircuitCornersSection(Repo.session(s.id)!!, t, traces.getValue(1), traces) }
        // Prepared from the laps, sent as the first version, kept as the shared set
        // The set is kept off the main thread, before the tick that redraws the card
        until("shared set shown") { CircuitShare.set(CircuitCorners.key(d)!!) != null && shown(app.getString(R.string.cs_shared_hint)) }
        tap(app.getString(R.string.cc_title))
        val list = CircuitCorners.get(CircuitCorners.key(d)!!)!!.list
        // The corners are numbered 1 to n in list order, with no gaps.
        assertEquals((1..list.size).toList(), list.map { it.n })
        assertTrue(shown(app.getString(R.string.cc_hint)) && shown(app.getString(R.string.cc_ok)))
    }

    @Test fun finishLineSavedForTheCircuitResplitsItsOtherSessions() {
        val (_, s) = ringDay("Anneau", circuitId = "ring_ch")
        val line = ring(1.0).second
        // An empty exceptSession leaves no session of the circuit out of the re-split.
        CircuitLine.saveAndApply(app, "ring_ch", line, exceptSession = "")
        until("session re-split") { Repo.session(s.id)!!.finishLine == line }
        // The 3.3-lap file crosses the saved line three times, giving two laps.
        assertEquals(2, Repo.session(s.id)!!.laps.size)
        assertEquals(line, CircuitLine.get("ring_ch"))
    }

    /**
     * Opens MainActivity as a view of the file's URI, the way another app hands over a .pbx file.
     */
    private fun launchWith(f: File, check: () -> Unit) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(f))).use { rule.waitForIdle(); check() }

    @Test fun pbxExportThenImportAsMineAndAsAFriendsDay() {
        val (d, s) = ringDay("Circuit exporté")
        // Builds the .pbx for the day and its one session with "Lola" as the sender's name.
        val pbx = Pbx.build(app, d.id, setOf(s.id), false, "Lola")!!
        // A copy in filesDir is used for both imports below.
        val kept = File(app.filesDir, pbx.name).also { pbx.copyTo(it, true) }
        // The originals are deleted so that importing as mine has to bring the session back.
        Repo.deleteDay(d.id); Repo.deleteSession(s.id)
        launchWith(kept) {
            until("read") { shown(app.getString(R.string.pbxi_as_own)) }
            tap(app.getString(R.string.pbxi_as_own))
            until("imported as mine") { Repo.session(s.id) != null }
            // The import closes once PbxImport.pending goes back to null, before the second launch
            // opens the same file.
            until("closed") { PbxImport.pending.value == null }
        }
        launchWith(kept) {
            until("read") { shown(app.getString(R.string.pbxi_as_friend)) }
            tap(app.getString(R.string.pbxi_as_friend))
            until("save") { shown(app.getString(R.string.pbxi_save)) }
            tap(app.getString(R.string.pbxi_save))
            // The friend's day is listed under the sender's name and the day's track.
            until("friend's day") { PbxImport.friends(app).any { it.pseudo == "Lola" && it.track == "Circuit exporté" } }
        }
    }

    /** The friends account of this phone: its preferences and its Keystore key, to play two phones in turn. */
    private class Phone(val prefs: Map<String, String>, val key: PrivateKey?, val cert: Certificate?)
    /**
     * The preference keys of the friends account, snapshotted and cleared together by leave.
     */
    private val foKeys = listOf("fo_box", "fo_token", "fo_code", "fo_friends", "fo_got", "fo_pseudo")
    private fun ks() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Snapshots the six preferences and the pitbox_friends key and certificate, then clears both,
     * so the next FriendsOnline.state makes a fresh account.
     */
    private fun leave(): Phone {
        val p = Phone(foKeys.associateWith { Prefs.str(it) }, ks().getKey("pitbox_friends", null) as? PrivateKey,
            ks().getCertificate("pitbox_friends"))
        foKeys.forEach { Prefs.putStr(it, "") }; ks().deleteEntry("pitbox_friends")
        return p
    }
    /**
     * Puts a snapshot back; setKeyEntry overwrites whatever entry now holds the pitbox_friends
     * alias. With no saved key the keystore is left as it is.
     */
    private fun enter(p: Phone) {
        p.prefs.forEach { (k, v) -> Prefs.putStr(k, v) }
        if (p.key != null) ks().setKeyEntry("pitbox_friends", p.key, null, arrayOf(p.cert))
    }

    @Test fun friendsOnlineTwoAccountsBefriendAndSendADay() {
        // Clears any account left by an earlier test before Bea's is made.
        leave()
        FriendsOnline.pseudo = "Bea"
        val bea = FriendsOnline.state(app)!!
        val beaPhone = leave()
        FriendsOnline.pseudo = "Alex"
        FriendsOnline.state(app)!!
        // An unknown code gives null, while Bea's own code gives her pseudo.
        assertEquals(null, FriendsOnline.add("PB-ZZZZ-99"))
        assertEquals("Bea", FriendsOnline.add(bea.code))
        val friend = FriendsOnline.state(app)!!.friends.single()
        val (d, s) = ringDay("Journée envoyée")
        val pbx = Pbx.build(app, d.id, setOf(s.id), false, "Alex")!!
        assertEquals("ok", FriendsOnline.share(app, pbx, listOf(friend)))
        // the friends space, reopened for each phone: the sent day is dated today, then waits for Bea until received
        val phone = mutableIntStateOf(0)
        // key() rebuilds the dialog whenever phone changes, so it rereads the account now in
        // place.
        rule.setContent { key(phone.intValue) { FriendsOnlineDialog {} } }
        // On Alex's phone the sent day is listed with today's date and its recipient.
        until("sent day") { shown(LocalDate.now().toString() + " · Bea") }
        enter(beaPhone)
        val waiting = app.getString(R.string.fo_inbox, 1)
        phone.intValue++; rule.waitForIdle()
        until("waiting day") { shown(waiting) }
        // receive returns the senders of the days taken in; the day is then among the friends'
        // days.
        assertEquals(listOf("Alex"), FriendsOnline.receive(app, force = true))
        assertTrue(PbxImport.friends(app).any { it.pseudo == "Alex" && it.track == "Journée envoyée" })
        phone.intValue++; rule.waitForIdle()
        until("Bea's space") { shown(app.getString(R.string.fo_code, bea.code)) }
        // Once received, the day no longer counts as waiting.
        assertFalse(shown(waiting))
    }

    @Test fun nearbySyncWithASecondPhoneMovesADayBothWays() {
        val mine = TrackDay(track = "Ma journée", date = "2026-07-01").also { Repo.saveDay(it) }
        val theirs = TrackDay(track = "Sa journée", date = "2026-07-02")
        // The other phone: its own application context, its own client, speaking the app's messages
        val other = object : ContextWrapper(app) { override fun getApplicationContext(): Context = this }
        val c = Nearby.getConnectionsClient(other)
        var got: JSONObject? = null
        val files = HashMap<Long, Payload>()
        val payloads = object : PayloadCallback() {
            // File payloads are kept by id until their transfer ends.
            override fun onPayloadReceived(id: String, p: Payload) { if (p.type == Payload.Type.FILE) files[p.id] = p }
            override fun onPayloadTransferUpdate(id: String, u: PayloadTransferUpdate) {
                val f = files[u.payloadId]?.asFile()?.asJavaFile()
                // When a file transfer finishes, its contents are read as the JSON the app sent.
                if (u.status == PayloadTransferUpdate.Status.SUCCESS && f != null) got = JSONObject(f.readText())
            }
        }
        // The second phone advertises on the app's service id and accepts every connection with
        // the payload callback above.
        c.startAdvertising("Autre·ffffffff·m", "com.example.pitbox.sync", object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(id: String, info: ConnectionInfo) { c.acceptConnection(id, payloads) }
            override fun onConnectionResult(id: String, r: ConnectionResolution) {
                // Sends hello with its name, a plan, a meta naming the file payload's id, then the
                // file with its one day, in that order.
                c.sendPayload(id, Payload.fromBytes(JSONObject().put("k", "hello").put("name", "Autre").toString().toByteArray()))
                val data = File(other.cacheDir, "their-data.json").apply {
                    writeText(JSONObject().put("data", PitJson.write(PitData(days = listOf(theirs)))).toString())
                }
                val p = Payload.fromFile(data)
                c.sendPayload(id, Payload.fromBytes(JSONObject().put("k", "plan").put("n", 0).toString().toByteArray()))
                c.sendPayload(id, Payload.fromBytes(JSONObject().put("k", "meta").put("pid", p.id).put("t", "big")
                    .put("name", "data").toString().toByteArray()))
                c.sendPayload(id, p)
            }
            override fun onDisconnected(id: String) {}
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build())
        // The app's side starts and finds the advertising phone; the two waits below check each
        // direction.
        NearbySync.start(app)
        until("their day here") { Repo.day(theirs.id) != null }
        until("my day there") { got?.getJSONObject("data")?.toString()?.contains(mine.id) == true }
        // The peer's name comes from the hello message.
        assertEquals("Autre", NearbySync.peer.value)
        // the dialog closed while connected leaves the strip, whose tap brings the dialog back for good
        val dialog = mutableStateOf(true)
        rule.setContent { Column { if (dialog.value) NearbySyncDialog { dialog.value = false }; NearbySyncStrip() } }
        // Declining closes the dialog while the connection stays up, which leaves the strip.
        tap(app.getString(R.string.no))
        until("strip") { shown("Échange avec Autre") }
        rule.onAllNodesWithText("Échange avec Autre", substring = true).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
        // The "no" text showing again after the strip's tap is taken as the dialog being back.
        assertTrue(shown(app.getString(R.string.no)))
        // Ends the second phone's connections.
        c.stopAllEndpoints()
    }

    @Test fun techShareAndFeedbackWithTheTeamsReplyShown() {
        // 200 from send, after which the same device, model and car count as already sent and the
        // server has recorded the model.
        assertEquals(200, TechShare.send(app, "obd", "ELM327 v9.9", "Clio 2004", "PID 0C absent"))
        assertTrue(TechShare.alreadySent("obd", "ELM327 v9.9", "Clio 2004"))
        assertTrue(SiteStand.devices.any { it.optString("model") == "ELM327 v9.9" })
        assertEquals("ok", Stand.outcome(Stand.send(app, "question", "Comment régler la ligne ?", false)))
        // The team answers from its paired phone's feedback pane
        val code = SiteDev.newCode()
        // An empty string means the pairing succeeded.
        await { assertEquals("", DevMode.pair(code, "Équipe")) }
        // A pairing code serves once
        assertEquals("code", await { DevMode.pair(code, "Autre") })
        // Finds the question by the start of its text and takes its number for the reply.
        val n = DevMode.list(null, "question")!!.items.first { it.debut.startsWith("Comment régler") }.n
        assertEquals(200, DevMode.reply(n, "Dans l'onglet circuit."))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Asked with the activity open, so the fetched reply can be shown on screen.
            Stand.check(app)
            until("reply shown") { shown("Dans l'onglet circuit.") }
        }
    }
}
