package com.example.pitbox

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Each screen opens from MainActivity (wizard done) and shows its cards. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(id: Int) = app.getString(id)
    private fun shows(s: String) =
        assertTrue("« $s » not shown", rule.onAllNodesWithText(s).fetchSemanticsNodes().isNotEmpty())
    private fun shows(id: Int) = shows(text(id))
    // By its click action: Gomme's card may lie over the navigation bar of the small test screen.
    private fun tap(s: String) {
        rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun tap(id: Int) = tap(text(id))

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // Gomme's animation would keep the test clock busy for ever
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
    }

    // The app's objects outlive a test in Robolectric's sandbox: an open paddock would hide the next test's shell.
    @After fun end() { Paddock.open.value = null }

    private fun launch(intent: Intent? = null, check: () -> Unit) =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java)
         else ActivityScenario.launch<MainActivity>(intent)).use { rule.waitForIdle(); check() }

    @Test fun home() = launch {
        shows(R.string.stats_open)
    }

    @Test fun garageAndCar() {
        Repo.saveCar(Car(name = "Clio Cup"))
        launch {
            tap(R.string.nav_garage)
            shows(R.string.stats_driver)
            tap("Clio Cup")
            shows(R.string.specs_title)
            shows(R.string.ctek_title)
        }
    }

    @Test fun daysAndDay() {
        Repo.saveDay(TrackDay(track = "Magny-Cours", date = "2026-05-01"))
        launch {
            tap(R.string.nav_days)
            shows(R.string.day_new)
            tap("Magny-Cours")
            shows(R.string.cap_title)
            shows(R.string.day_sessions)
        }
    }

    @Test fun settingsExpertAndDiag() {
        Prefs.expert = true
        Folds.set("set_other", true)
        launch {
            tap(R.string.nav_settings)
            shows(R.string.set_units)
            shows(R.string.set_other)
            tap(text(R.string.set_expert))
            shows(R.string.reset_title)
            tap(R.string.diag_title)
            shows(R.string.diag_hint)
        }
    }

    @Test fun backupAndNas() {
        Folds.set("set_nas", true)
        launch {
            tap(R.string.nav_settings)
            tap(R.string.set_nas_edit)
            shows(R.string.bk2_tools_title)
            tap(R.string.bk2_nas)
            shows(R.string.ns_where)
        }
    }

    @Test fun paddockFromTheSessionNotification() {
        val day = newTrackDay()
        val sid = newSession(day)
        launch(Intent(app, MainActivity::class.java).putExtra("paddock_session", sid)) {
            shows(R.string.session_hot)
            shows(R.string.session_laps)
        }
    }
}
