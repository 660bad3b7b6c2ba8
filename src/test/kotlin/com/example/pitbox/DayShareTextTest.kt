/*
 * A UI test of sharing a day as text. It saves one day with a session, opens the day from the days
 * list, picks the text share, and reads the recap from the chooser intent the app starts. The
 * recap must carry the track, the air temperature, the session's number, the lap count with the
 * best lap, and the cold pressures line.
 */
package com.example.pitbox

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayShareTextTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The repository is filled before MainActivity launches, so the days list already shows the
     * day when the activity opens.
     */
    @Test fun theDayShareAsTextSendsTheRecapWithTheDaysValues() {
        val app = RuntimeEnvironment.getApplication()
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
        val day = TrackDay(date = "2026-06-03", track = "Dijon-Prenois", airTemp = 21.0)
        Repo.saveDay(day)
        // Two laps, 95,400 ms and 93,250 ms, give a lap count of 2 and a best of 93,250.
        Repo.saveSession(TrackSession(dayId = day.id, number = 2, laps = listOf(95_400L, 93_250L),
            cold = listOf(1.9, 1.9, 2.0, 2.0)))
        // The compose clock is left on auto-advance here, so waitForIdle is enough to settle each
        // click.
        fun tap(s: String) {
            rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_days))
            tap("Dijon-Prenois")
            // The share button has no text, so it is found by its content description.
            rule.onAllNodesWithContentDescription(app.getString(R.string.share_day)).onLast()
                .performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
            tap(app.getString(R.string.l297_share_text))
        }
        // The share starts a chooser whose EXTRA_INTENT carries the send intent with the recap in
        // EXTRA_TEXT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Dijon-Prenois"))
        // An air temperature of 21.0 must appear as "Air 21".
        assertTrue(text, text.contains("Air 21"))
        assertTrue(text, text.contains("Session 2"))
        // The best lap is formatted with Units.lap, so the check does not depend on the lap time's
        // format.
        assertTrue(text, text.contains("2 tours · meilleur " + Units.lap(93_250L)))
        assertTrue(text, text.contains("Pressions à froid : "))
    }
}
