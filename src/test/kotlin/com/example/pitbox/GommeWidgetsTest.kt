/*
 * Covers the launcher icon that follows Gomme's mood, the alias trampoline, the settings switch
 * with its change and restore buttons, the home-screen widgets and tip navigation. Each icon check
 * reads PackageManager's enabled state for every alias in IconMood.ALL through enabled(). It then
 * compares the enabled set with what Prefs and WorkManager report. Waits poll real time for up to
 * 10 s, because the icon refresh and the button actions run off the main thread.
 */
package com.example.pitbox

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ch.jalvodex.iconapp.TrampolineActivity
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GommeWidgetsTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // Gomme's animation would keep the test clock busy for ever
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /**
     * An alias counts as on only when it is explicitly enabled, so a component still in its
     * default state reads as false here.
     */
    private fun enabled(which: String) = app.packageManager.getComponentEnabledSetting(
        ComponentName(app.packageName, IconMood.alias(which))) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test fun theStopSetsTheIconOfTheMoodAndItsAliasOpensMainActivity() {
        Prefs.iconMoodOn = true
        // Moving the activity back to CREATED stops it. That stop is what starts the icon refresh
        // this test is about.
        ActivityScenario.launch(MainActivity::class.java).use { it.moveToState(Lifecycle.State.CREATED) }
        // refresh works on its own thread
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for at most 10 s. "icon_alias" stays empty until the refresh has saved
        // the alias it switched on.
        while (Prefs.str("icon_alias").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        val shown = Prefs.str("icon_alias")
        val mood = if (IconMood.night(LocalTime.now().hour)) "sleep" else IconMood.iconFor(IconMood.stageNow(app))
        assertEquals(mood, IconMood.family(shown))
        assertEquals(listOf(shown), IconMood.ALL.filter(::enabled))

        // the night stage brings the sleeping icon, even at once after the last change
        IconMood.update(app, GommeWidget.Stage.NIGHT, "test", force = true)
        // Forced, the night stage switches straight to the single "sleep" alias, with no wait
        // after the change just made.
        assertEquals(listOf("sleep"), IconMood.ALL.filter(::enabled))

        // the alias's start hands on to MainActivity with the alias
        val viaAlias = Intent(Intent.ACTION_MAIN).setComponent(ComponentName(app.packageName, IconMood.alias("sleep")))
        // Creating the trampoline with the alias's launch intent is enough; nextStartedActivity
        // then holds the intent it sent on.
        Robolectric.buildActivity(TrampolineActivity::class.java, viaAlias).create()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(".LauncherSleep", next.getStringExtra("ch.jalvodex.iconapp.ALIAS"))
    }

    @Test fun theIconSwitchSchedulesTheMoodsAndItsButtonsChangeAndRestoreTheIcon() {
        Prefs.wizardDone = true
        // The setting starts off, so the first flip() turns it on and the later flips alternate
        // it.
        Prefs.iconMoodOn = false
        Folds.set("set_other", true)
        // Lists the states of the unique work IconMood.WORK; get() blocks until WorkManager
        // answers.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(IconMood.WORK).get().map { it.state } }
        fun tap(s: String) {
            // The last matching node is clicked, since a label can appear more than once on
            // screen, for example in a title and in a button.
            rule.onAllNodesWithText(s).onLast().performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            tap(app.getString(R.string.nav_settings))
            // the switch after its label
            val row = rule.onAllNodes(isToggleable() or hasText(app.getString(R.string.icon_mood)))
            fun flip() = row[row.fetchSemanticsNodes().indexOfFirst { SemanticsProperties.Text in it.config } + 1]
                .performSemanticsAction(SemanticsActions.OnClick)
            // « change now » puts a mood icon
            fun changeNow() {
                tap(app.getString(R.string.icon_change_now))
                // The wait ends as soon as any alias other than DEFAULT is enabled, whichever mood
                // was picked.
                rule.waitUntil(10_000) { IconMood.ALL.any { it != IconMood.DEFAULT && enabled(it) } }
            }
            flip()
            assertTrue(Prefs.iconMoodOn)
            // Switching on leaves exactly one scheduled entry for the unique work, still waiting
            // to run.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work())
            changeNow()
            tap(app.getString(R.string.icon_restore))
            // the usual icon back, the setting off and its work cancelled (the button's work runs off the main thread)
            rule.waitUntil(10_000) {
                // The wait needs both the default alias alone and every work entry cancelled.
                // all() is also true when no entry is left.
                IconMood.ALL.filter(::enabled) == listOf(IconMood.DEFAULT) && work().all { it == WorkInfo.State.CANCELLED }
            }
            assertEquals(false, Prefs.iconMoodOn)
            // on again, a mood icon, then off: the usual icon is back
            flip()
            changeNow()
            // Switching off after a mood change must also bring back the default alias, as the
            // restore button did.
            flip()
            rule.waitUntil(10_000) { IconMood.ALL.filter(::enabled) == listOf(IconMood.DEFAULT) }
            assertEquals(false, Prefs.iconMoodOn)
        }
    }

    @Test fun eachWidgetBuildsItsViewsAndATapOpensItsDay() {
        // a new day has no track yet
        val day = TrackDay(date = LocalDate.now().toString())
        Repo.saveDay(day)
        val am = shadowOf(AppWidgetManager.getInstance(app))
        // Only the small widget's id is kept. The large and Gomme widgets are built to check that
        // their providers make their views without failing.
        val small = am.createWidgets(SmallWidget::class.java, R.layout.widget_small, 1)[0]
        am.createWidgets(LargeWidget::class.java, R.layout.widget_large, 1)
        am.createWidgets(GommeHomeWidget::class.java, R.layout.widget_gomme, 1)
        val title = am.getViewFor(small).findViewById<TextView>(R.id.w_title)!!
        // A day without a track shows the day_no_track text, then " · ", then the date.
        assertEquals(app.getString(R.string.day_no_track) + " · " + day.date, title.text.toString())
        // the tap on the small widget's title
        title.performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertNotNull(tap)
        // on the wizard, MainTabs is not there yet to take the link
        Prefs.wizardDone = false
        // Clearing the link first means the assertion below sees only what this launch stored.
        WidgetLink.pending.value = null
        // the widget shows a day of today (another test's day of today may be the one shown)
        val shown = tap.getStringExtra("widget_day")!!
        assertEquals(day.date, Repo.day(shown)?.date)
        ActivityScenario.launch<MainActivity>(tap).use {
            // The launch from the widget's intent stores the pair (DAY, day id) in
            // WidgetLink.pending, because there is no MainTabs yet to take it.
            assertEquals(WidgetLink.DAY to shown, WidgetLink.pending.value)
        }
    }

    @Test fun aTipOpensItsPage() {
        Prefs.wizardDone = true
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            rule.onNodeWithText(app.getString(R.string.bk2_tools_title)).assertDoesNotExist()
            // Setting GommeTips.go opens the "backup" page; its title was checked absent first, so
            // the change comes from this.
            GommeTips.go.value = "backup"
            rule.waitForIdle()
            rule.onNodeWithText(app.getString(R.string.bk2_tools_title)).assertExists()
        }
    }
}
