package com.example.pitbox

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Track files opened with PitBox (src/test/resources/imports: laps of a 100 m circle at 20 m/s) become sessions. */
@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        stubs.keystore.AndroidKeyStoreStandIn.install()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Prefs.wizardDone = true
    }

    private fun file(name: String): Uri {
        val f = File(app.cacheDir, name)
        f.writeBytes(javaClass.getResourceAsStream("/imports/$name")!!.readBytes())
        return Uri.fromFile(f)
    }

    /** "Open with" PitBox, then the import dialog's button. */
    private fun openWithPitBox(name: String): TrackSession {
        val before = Repo.data.sessions.map { it.id }.toSet()
        val i = Intent(Intent.ACTION_VIEW, file(name)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(i).use {
            val import = app.getString(R.string.rb_import)
            rule.waitUntil(15_000) { rule.onAllNodesWithText(import).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodesWithText(import).onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForIdle()
        }
        return Repo.data.sessions.single { it.id !in before }
    }

    @Test fun raceBoxVboAndPhoneGpsFilesOpenedWithPitBoxBecomeSessionsWithTheirLaps() {
        val lap = Math.round(2 * Math.PI * 100 / 20 * 1000)
        for (name in listOf("racebox.csv", "session.vbo")) {
            val s = openWithPitBox(name)
            assertEquals(name, 2, s.laps.size)
            s.laps.forEach { assertEquals(name, lap.toDouble(), it.toDouble(), 250.0) }
            assertTrue(TelemetryStore.file(app, s.telemetry).exists())
        }
        val phone = openWithPitBox("phone-gps.csv")
        assertEquals(phone.id + ".phone.csv", phone.telemetry)
        assertEquals("2026-05-04", Repo.day(phone.dayId)!!.date)
    }

    @Test fun alfanoZipSharedWithPitBoxIsUnpackedIntoItsLapsToPick() {
        GpsDev.importOther(app, listOf(file("alfano.zip")), "")
        val end = System.currentTimeMillis() + 10_000
        while (GpsDev.pick.value == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(listOf("020526_0900_JEAN_ESSAIS_LAP1.csv", "020526_0900_JEAN_ESSAIS_LAP2.csv"),
            GpsDev.pick.value!!.first.map { it.first })
        GpsDev.pick.value = null
    }
}
