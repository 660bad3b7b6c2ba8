package com.example.pitbox

import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(PitBoxTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test fun theAppStartsOnTheWizardAndOpensTheShellAtItsEnd() {
        val app = RuntimeEnvironment.getApplication()
        stubs.keystore.AndroidKeyStoreStandIn.install()
        // Gomme's animation would keep the test clock busy for ever
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText(text(R.string.wiz_hello)).assertExists()
            repeat(3) { rule.onNodeWithText(text(R.string.common_next)).performClick() }
            // a blank name keeps the stored one, and the recap shows it
            rule.onNode(hasSetTextAction()).performTextReplacement("")
            repeat(3) { rule.onNodeWithText(text(R.string.common_next)).performClick() }
            assertTrue(Prefs.deviceName.isNotBlank())
            rule.onNodeWithText(app.getString(R.string.wiz_recap_device, Prefs.deviceName)).assertExists()
            repeat(3) { rule.onNodeWithText(text(R.string.common_back)).performClick() }
            // the name typed on the device step is the one the recap shows
            rule.onNode(hasSetTextAction()).performTextReplacement("Pixel du paddock")
            repeat(3) { rule.onNodeWithText(text(R.string.common_next)).performClick() }
            rule.onNodeWithText(app.getString(R.string.wiz_recap_device, "Pixel du paddock")).assertExists()
            rule.onNodeWithText(text(R.string.wiz_start)).performClick()
            rule.waitForIdle()
            assertTrue(Prefs.wizardDone)
            assertTrue(rule.onAllNodesWithText(text(R.string.nav_home)).fetchSemanticsNodes().isNotEmpty())
            // every tab of the navigation bar opens
            for (tab in listOf(R.string.nav_days, R.string.nav_garage, R.string.nav_dash, R.string.nav_debrief, R.string.nav_settings, R.string.nav_home)) {
                rule.onAllNodesWithText(text(tab)).onLast().performClick()
                rule.waitForIdle()
            }
        }
    }
}
