/*
 * Checks Gomme's notes, the mood-icon worker, Gomme's long-press laugh and the app's notification
 * channels, all under Robolectric with native graphics. Each test first sets the Prefs flags or
 * object fields it depends on, because objects such as GommeSays and RbDash keep their values from
 * one test to the next. start() installs the test keystore and sets the animator scale to zero
 * before any screen or worker runs.
 */
package com.example.pitbox

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Gomme's behaviour, the icon's hours and the notifications; the stop, widgets and tips are in GommeWidgetsTest. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GommeTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // With a zero animator scale, animations end at once, so Compose waits are not held up by
        // Gomme's animation.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    @Test fun theIconWorkerOfTheSetHoursPutsTheIconOfTheMood() {
        Prefs.iconMoodOn = true
        IconMood.foreground = false
        // runWorker calls doWork directly, so the icon is switched within this call and the worker
        // must report success.
        assertEquals(androidx.work.ListenableWorker.Result.success(), runWorker(IconMoodWorker::class.java))
        val shown = Prefs.str("icon_alias")
        // The expected family uses the same rule as the app. Between the night hours it is
        // "sleep"; otherwise it is the icon for the current stage.
        val mood = if (IconMood.night(LocalTime.now().hour)) "sleep" else IconMood.iconFor(IconMood.stageNow(app))
        assertEquals(mood, IconMood.family(shown))
        // Comparing against a one-element list checks that exactly one alias is enabled and that
        // it is the one saved under "icon_alias".
        assertEquals(listOf(shown), IconMood.ALL.filter {
            app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, IconMood.alias(it))) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        })
    }

    @Test fun gommeAnnouncesTheTrackDayTheSessionsEndAndARecord() {
        // Runs the main-looper tasks that fall due within the next 1.6 s, so a note queued behind
        // the current one gets its turn.
        fun later() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600))
        val day = TrackDay(date = LocalDate.now().toString(), track = "Dijon")
        Repo.saveDay(day)
        // another note first: the same key never passes twice in a row
        GommeSays.say(GommeSays.Note("test", Mood.CALM, "", "", prio = 1))
        GommeSays.hello(app)
        assertEquals(app.getString(R.string.gs_hello), GommeSays.current.value?.text)
        // With no day best, the first session's 61 000 and 60 000 ms only give the lap-count chip.
        // The later 59 000 ms then beats 60 000 and is announced under the key "best".
        RbDash.dayBestMs = null
        GommeSays.sessionEnded(app, listOf(61_000, 60_000))
        later()
        assertEquals(app.getString(R.string.gs_end_chip_laps, 2), GommeSays.current.value?.chip)
        GommeSays.sessionEnded(app, listOf(59_000))
        later()
        assertEquals("best" to Units.lap(59_000), GommeSays.current.value?.let { it.key to it.chip })
        // the urgent alerts pass even a session; ordinary notes wait their turn
        assertTrue(GommeSays.allowed(2, "rb_batt10", 0, 0, "", true, 0))
    }

    @Test fun gommeLaughsWhenHeldDown() {
        // With the wizard not done, MainActivity opens on the wizard, where Gomme greets the user
        // with wiz_hello.
        Prefs.wizardDone = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // the wizard's Gomme sits left of her bubble
            rule.onAllNodesWithText(app.getString(R.string.wiz_hello)).onFirst()
                .performTouchInput { longClick(Offset(-60.dp.toPx(), height / 2f)) }
            rule.waitForIdle()
            // Any of the laugh lines counts, because the test does not fix which one Gomme picks.
            val lines = app.resources.getStringArray(R.array.gomme_poke_laugh)
            assertTrue(lines.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() })
        }
    }

    @Test fun theAppMakesItsChannelsAndTheSyncRunsInTheForeground() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The intersection ignores any other channels the app creates, so the check only requires
        // that these three exist.
        assertEquals(setOf(Notifier.CH_SYNC, Notifier.CH_TIMER, PressureAlert.CHANNEL),
            nm.notificationChannels.map { it.id }.toSet().intersect(setOf(Notifier.CH_SYNC, Notifier.CH_TIMER, PressureAlert.CHANNEL)))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(Notifier.CH_TIMER).importance)
        // The sync foreground info must post on the sync channel and declare the data-sync service
        // type.
        val fg = Notifier.syncForeground(app)
        assertEquals(Notifier.CH_SYNC, fg.notification.channelId)
        assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, fg.foregroundServiceType)
    }
}
