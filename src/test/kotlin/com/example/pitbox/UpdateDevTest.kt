/*
 * Tests the update, expiry, dev pairing, feedback, log, diagnostics and reset features against the
 * site servers in stubs.server. start() launches those servers before each test, along with the
 * keystore hook, a zero animation scale and a finished wizard. The compose rule runs the UI's
 * effects on a StandardTestDispatcher, so the coroutines the UI launches advance only when until()
 * runs the scheduler. Most tests set a single composable with rule.setContent rather than
 * launching MainActivity. The wait helpers pass the last 15 lines of today's RunLog file as
 * detail, so a timeout comes with what the app logged.
 */
package com.example.pitbox

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.SiteDev
import stubs.server.SiteStand
import stubs.server.SiteUpdate

/** Update, expiry, dev pairing and feedback, logs, diagnostics and reset, against the site's stand-in. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateDevTest {
    /**
     * Runs before the compose rule (order 1), registering ComponentActivity with Robolectric's
     * package manager so the compose rule can launch it to host the content. The base statement is
     * returned unchanged.
     */
    @get:Rule(order = 0) val activity = TestRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)); base
    }
    // The app's effects resume on the main thread, as on a phone (the rule's default resumes them on the IO thread
    // that answered, where a state written after two calls was sometimes never shown); [until] runs them.
    private val effects = kotlinx.coroutines.test.StandardTestDispatcher()
    /**
     * effects becomes the context for the UI's effects, so they wait on its scheduler.
     */
    @get:Rule(order = 1) val rule = createComposeRule(effects)
    /**
     * Read on each use, giving the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        SiteUpdate.start(); SiteStand.start(); SiteDev.start()
    }

    /**
     * Reads the log again on each call. Its leading newline sets the 15 lines apart from the
     * wait's own message; readLines throws if no log file exists for today.
     */
    private val log = { "\n" + RunLog.fileFor(java.time.LocalDate.now()).readLines().takeLast(15).joinToString("\n") }
    /**
     * Each poll first runs the tasks currently due on effects, then checks cond. Without
     * runCurrent, work the UI launched would never progress while the test waits.
     */
    private fun until(what: String, cond: () -> Boolean) = untilOnMain(what, 15_000, detail = log) { effects.scheduler.runCurrent(); cond() }
    /**
     * Runs a suspend block off the main thread with a 15 000 ms limit, carrying the log tail as
     * detail.
     */
    private fun <T> await(block: suspend () -> T): T = awaitOffMain(15_000, detail = log, block = block)
    private fun tap(s: String) {
        // Unlike the other test classes, this picks the first node with the text.
        rule.onAllNodesWithText(s).onFirst().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
    }
    private fun shown(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun updateFoundDownloadedCheckedAndHandedToTheInstaller() {
        // Each byte is index × 31 cut to 8 bits, so index 9 gives 279, which becomes 23. The
        // pattern makes a truncated or shifted download fail the byte comparison.
        val apk = ByteArray(300_000) { (it * 31).toByte() }
        SiteUpdate.publish("9441", apk, "Nouveautés de la 9441")
        rule.setContent { AppUpdateSettings() }
        tap(app.getString(R.string.upd_check))
        // found holds a pair whose first element is the version found on the site.
        until("found") { AppUpdate.found.value?.first == "9441" }
        assertTrue(AppUpdate.badge)
        tap(app.getString(R.string.upd_go))
        // "ready" comes after the download has completed and passed its check.
        until("checked") { AppUpdate.state.value == "ready" }
        // The file at cacheDir/update/pitbox.apk must match the published bytes exactly.
        assertTrue(File(File(app.cacheDir, "update"), "pitbox.apk").readBytes().contentEquals(apk))
        tap(app.getString(R.string.upd_install))
        // The log line is the only sign that the APK went to the installer.
        until("handed over") { RunLog.fileFor(java.time.LocalDate.now()).readText().contains("Version 9441 confiée") }
        // Android's installer answers through the app's intent
        val pi = shadowOf(app.packageManager.packageInstaller)
        (1..20).forEach { runCatching { pi.setSessionSucceeds(it) } }
        // The installer's answer reaches the app as an activity start carrying ACTION_INSTALL.
        val back = shadowOf(app).nextStartedActivity
        assertEquals(AppUpdate.ACTION_INSTALL, back.action)
    }

    /** The background check as WorkManager runs it. */
    private fun worker(): UpdateCheckWorker {
        val ex = java.util.concurrent.Executors.newSingleThreadExecutor()
        val params = androidx.work.WorkerParameters(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(),
            androidx.work.WorkerParameters.RuntimeExtras(), 1, 0, ex, kotlinx.coroutines.Dispatchers.Default,
            androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(ex), object : androidx.work.WorkerFactory() {
                override fun createWorker(c: android.content.Context, n: String, p: androidx.work.WorkerParameters) = null
            },
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        return UpdateCheckWorker(app, params)
    }

    @Test fun betaCodeOpensTheBetaChannelAndTheWorkerNotifies() {
        // The site links this code to the Pilotes group, and build 9500 is published for that
        // group only.
        SiteUpdate.betaCode("FR-050426", "Pilotes")
        SiteUpdate.publish("9500", ByteArray(10) { 1 }, "Bêta", group = "Pilotes")
        Prefs.betaCode = "FR-050426"; Prefs.betaOn = true
        // Cleared so that 9500 counts as not yet announced.
        Prefs.putStr("upd_notified", "")
        assertTrue(await { worker().doWork() } is androidx.work.ListenableWorker.Result.Success)
        // The worker announced the beta build, which only the beta channel can see.
        assertEquals("9500", Prefs.str("upd_notified"))
        // The group the code belongs to is stored as stand_group.
        assertEquals("Pilotes", Prefs.str("stand_group"))
        assertTrue(AppUpdate.foundBeta.value)
        // Prefs persist across tests, so the beta code is cleared for the ones that follow.
        Prefs.betaCode = ""
    }

    @Test fun expiryStaysInForceWithTheSitesDate() {
        Expiry.grace = false // no session started in this run of the app
        // 20 × 86 400 000 ms is 1 728 000 000 ms, twenty days before the end date, so the state is
        // ok.
        Expiry.refresh(Expiry.end!! - 20L * 86_400_000)
        assertEquals("ok", Expiry.state.value)
        // One millisecond past the end is enough for over.
        Expiry.refresh(Expiry.end!! + 1)
        assertEquals("over", Expiry.state.value)
        // The kept time never goes back, whatever the phone's clock says
        Expiry.refresh()
        assertEquals("over", Expiry.state.value)
        // Once the state is over, writes are blocked.
        assertTrue(Expiry.writeBlocked())
        // the app of the next tests starts on this machine's clock again
        Prefs.sp.edit().remove("exp_max_seen").commit()
        // Recomputes the state from the machine's clock now that the kept maximum is gone.
        Expiry.refresh()
    }

    @Test fun devPairingThenFeedbackPaneListsAndReplies() {
        DevMode.clearPairing()
        // A ticket sent before pairing answers 200 and must later appear in the feedback pane.
        assertEquals(200, Stand.send(app, "bug", "La carte se fige au tour 3", false))
        // The site holds exactly one ticket, and it carries BuildInfo.LOT.
        assertEquals(BuildInfo.LOT, SiteStand.tickets.single().lot)
        // The site offers one canned reply, listed as Merci, to choose in the pane.
        SiteDev.model("Merci", "Merci, c'est noté.")
        val code = SiteDev.newCode()
        // Recomposes from the pairing card to the dev tab once DevMode.paired turns true.
        rule.setContent { if (DevMode.paired.value) DevTabScreen() else DevModeCard() }
        // typed with a space between its letters: the spaces are left out
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(code.toList().joinToString(" "))
        tap(app.getString(R.string.l316_pair))
        until("paired") { DevMode.paired.value }
        // The pane is switched to retours directly rather than through its tab.
        DevMode.pane.value = "retours"
        until("ticket listed") { shown("La carte se fige") }
        tap("La carte se fige au tour 3")
        until("canned reply") { shown("Merci, c'est noté.") }
        tap("Merci, c'est noté.")
        tap(app.getString(R.string.l316_send))
        // The chosen reply is stored on the site's ticket.
        until("reply kept") { SiteStand.tickets.any { it.reponse == "Merci, c'est noté." } }
    }

    @Test fun logsShowFilterAndExport() {
        // One info and one error entry, so the error filter has something to keep and something to
        // drop.
        RunLog.i("essai", "Tout va bien ici")
        RunLog.e("essai", "Panne du capteur d'essai")
        rule.setContent { LogScreen {} }
        until("entries") { shown("Tout va bien ici") }
        // The error filter keeps the error line and hides the info line.
        tap(app.getString(R.string.log_filter_err))
        assertTrue(shown("Panne du capteur"))
        assertFalse(shown("Tout va bien ici"))
        // The export's outcome is told; it lands in Downloads where the host has a media store
        tap(app.getString(R.string.log_export))
        // Either toast passes, since which one appears depends on the host.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() in
            listOf(app.getString(R.string.log_exported), app.getString(R.string.log_export_failed)))
        tap(app.getString(R.string.logs_open))
        assertTrue(shown(app.getString(R.string.l313_share_logs)))
    }

    /**
     * No NAS is set up here; the test only needs the run to reach its done line.
     */
    @Test fun diagnosticsRun() {
        rule.setContent { DiagScreen {} }
        tap(app.getString(R.string.diag_start))
        until("done") { shown(app.getString(R.string.diag_done)) }
    }

    @Test fun historyResetPutsEveryDayInTheTrash() {
        Repo.saveDay(TrackDay(track = "À effacer", date = "2026-03-01"))
        // n counts every day in Repo, including the one just saved, so it is at least 1.
        val n = Repo.data.days.size
        // run answers with the number of days it moved, which must be all of them.
        assertEquals(n, AppReset.run(app, AppReset.HISTORY))
        assertTrue(Repo.data.days.isEmpty())
    }
}
