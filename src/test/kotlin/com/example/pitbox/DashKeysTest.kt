/*
 * UI tests of the full-screen dashboard and the hardware keys while a phone GPS session runs. Each
 * test starts MainActivity, begins a quick-start session, starts the GPS service by hand and feeds
 * it one location fix. It then runs its checks on the activity. The compose clock advances only
 * through frames(), which also drains the main looper. Shared singletons such as Dash,
 * SessionStart and Paddock outlive each activity, so they are reset both after each session and in
 * end().
 */
package com.example.pitbox

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** The full-screen dashboard and the volume/headset keys, during a phone GPS session. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashKeysTest {
    /**
     * The rule has no activity of its own: session() launches MainActivity through
     * ActivityScenario, and the rule finds that activity's compose tree.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    /**
     * Matches the exact text on any node, including nodes in the dashboard's dialog window.
     */
    private fun shows(s: String) = rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty()
    /**
     * Keeps only the Text lines of the semantics tree, to make failure messages readable.
     */
    private fun dump() = rule.onAllNodes(isRoot()).printToString(maxDepth = 60).lines().filter { "Text" in it }.joinToString("\n")
    // The session's screens tick for ever: the test clock goes by frames.
    private fun frames(n: Int = 40) = repeat(n) { shadowOf(Looper.getMainLooper()).idle(); rule.mainClock.advanceTimeByFrame() }
    /**
     * Clicks the last node that carries the text, through its semantics action. If no node
     * matches, the error lists the texts on screen. It then runs frames so the click takes effect.
     */
    private fun tap(s: String) {
        try { rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick) }
        catch (e: AssertionError) { throw AssertionError("no « $s » in\n" + dump()) }
        frames()
    }
    private fun see(s: String) = assertTrue("« $s » not shown in\n" + dump(), shows(s))
    /**
     * Walks the view tree depth-first and is true as soon as any view has a non-empty system
     * gesture exclusion rect.
     */
    private fun excluded(v: View): Boolean =
        v.systemGestureExclusionRects.any { !it.isEmpty } || (v is ViewGroup && v.children.any(::excluded))

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // An animator scale of 0 makes animations end at once, so the frame-stepped clock never
        // waits on them.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        // Fine and coarse location are granted up front, so starting the phone GPS service and
        // delivering a fix are not blocked on permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After fun end() {
        // These values live in singletons, not in the activity, so a failed test could otherwise
        // leave the next one with an open dashboard or a running session.
        Paddock.open.value = null; Dash.open.value = false
        if (SessionStart.recording) SessionStart.stop(app, emptyList())
    }

    /** Starts a session from the home screen's quick start, its phone GPS giving a fix at [kmh]. */
    private fun session(check: (MainActivity) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { sc ->
        rule.waitForIdle(); rule.mainClock.autoAdvance = false
        tap(text(R.string.quick_start)); tap(text(R.string.st_go))
        assertTrue(SessionStart.recording)
        // The service is built from the intent the session start queued, then created and given a
        // start command by hand, because Robolectric queues started services without running them.
        Robolectric.buildService(PhoneGpsService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // 25 m/s is 25 × 3.6 = 90 km/h, which is the value the dashboard test reads back from
        // RbDash.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 46.8642; longitude = 3.1636; time = System.currentTimeMillis(); speed = 25f; accuracy = 4f
        })
        frames()
        // The check runs on the activity, after the fix has been processed by frames().
        sc.onActivity(check)
        // the next test's activity starts from a closed dashboard and a stopped session
        Dash.open.value = false; SessionStart.stop(app, emptyList()); frames()
    }

    @Test fun theDashboardOpensFromTheMenuShowsLiveValuesAndSwipesToALayoutAddedInItsCard() {
        Folds.set("set_dash", true)
        session { act ->
            // a portrait layout added in the settings card
            tap(text(R.string.nav_settings))
            // The first node with this label is taken here, unlike tap(), which takes the last.
            rule.onAllNodesWithText(text(R.string.dashb_new)).onFirst().performSemanticsAction(SemanticsActions.OnClick); frames()
            // The new layout's name field is found by its "Nom" text.
            rule.onNode(hasSetTextAction() and hasText("Nom")).performTextInput("Course"); frames()
            tap("OK")
            see("Course")
            // a speed band typed in the same card's perf goals
            rule.onNode(hasSetTextAction() and hasText(text(R.string.l399_from))).performTextReplacement("80")
            rule.onNode(hasSetTextAction() and hasText(text(R.string.l399_to))).performTextInput("120"); frames()
            // The "+" button must be enabled once both bounds are typed, and the click adds the
            // 80–120 band as an active goal.
            rule.onAllNodesWithText("+").onFirst().assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick); frames()
            assertTrue(PerfGoals.active.contains(PerfGoals.Goal("t", 80f, 120f)))
            tap(text(R.string.nav_dash))
            assertTrue(Dash.open.value)
            // live: the phone GPS has a fix, so the dashboard waits only for the circuit's line
            assertTrue(dump(), shows(text(R.string.dashb_no_line)) || shows(text(R.string.dashb_wait_line)))
            assertEquals(90, RbDash.view.value.kmh)
            see(text(R.string.dashb_main))
            // The last root is taken as the dashboard dialog's window, and the swipe up moves it
            // to the next layout.
            rule.onAllNodes(isRoot()).onLast().performTouchInput { swipeUp() }; frames()
            see("Course")
            // the dashboard's own window is kept from the system's edge swipes; the app's is free once it closes
            assertTrue(excluded(ShadowDialog.getLatestDialog().window!!.decorView))
            Dash.open.value = false; frames()
            assertFalse(excluded(act.window.decorView))
        }
    }

    @Test fun volumeKeysMarkABookmarkAndRunTheirMappedActions() {
        ButtonMap.reset()
        // A second dashboard layout is added only when dashMulti() is false, and the next-layout
        // key below then moves Dash.next.
        if (!ButtonMap.dashMulti()) Dash.add("p", "Qualif")
        // the buttons card maps the headset's play key to the lap announce
        ButtonMap.set("play", false, "announce")
        session { act ->
            val marks = Bookmarks.all().size
            // A press sends both key down and key up to the activity, then runs frames so any
            // action the key starts takes effect.
            fun press(code: Int) {
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)); frames()
            }
            // Volume up adds exactly one bookmark during the session.
            press(KeyEvent.KEYCODE_VOLUME_UP)
            assertEquals(marks + 1, Bookmarks.all().size)
            val next = Dash.next.intValue
            // The media next key advances Dash.next by exactly one.
            press(KeyEvent.KEYCODE_MEDIA_NEXT)
            assertEquals(next + 1, Dash.next.intValue)
            VoiceCoach.init(app)
            // The shadow engine never calls its init listener, so the test reports SUCCESS itself;
            // only then can the coach speak.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
            press(KeyEvent.KEYCODE_HEADSETHOOK)
            // The headset hook is the play key mapped to announce, and the spoken text is checked
            // against the btn_ann_none string.
            assertEquals(text(R.string.btn_ann_none), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        }
    }
}
