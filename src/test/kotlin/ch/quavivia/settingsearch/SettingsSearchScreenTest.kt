/*
 * Runs SettingsSearchScreen under Robolectric with the Compose test rule. A first rule registers
 * ComponentActivity so the Compose rule can start it. The single test types a query and checks the
 * highlighted span and the expert badge. It then taps the hit to check that onTune fires and the
 * query is stored, and finally clears the field and taps the stored recent to bring the same
 * results back.
 */
package ch.quavivia.settingsearch

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import ch.quavivia.settingsearch.ui.SearchTexts
import ch.quavivia.settingsearch.ui.SettingsSearchScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsSearchScreenTest {
    // The app's manifest doesn't declare the activity that the compose rule starts.
    @get:Rule(order = 0) val activity = TestRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        // This must run before the Compose rule starts its activity, hence order 0 against order
        // 1.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The statement is returned unchanged; the rule only registers the activity.
        base
    }
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun typingShowsTheHighlightedHitAndTappingItTunesAndStoresTheQuery() {
        // The theme entry is expert-only while the screen runs with expertMode = false.
        val entries = listOf(
            Entry("theme", "Thème sombre", "general", "Général", Target.Card("general"), level = Level.EXPERT),
            Entry("nas", "Adresse du serveur", "nas", "NAS", Target.Card("nas")),
        )
        // The store has its own name, so its saved queries do not mix with those of other tests.
        val store = RecentsStore(RuntimeEnvironment.getApplication(), "screen_test", "recent")
        // The results-count text is a function of the count, e.g. 2 gives "2 résultats".
        val texts = SearchTexts("Retour", "Rechercher", "Rechercher…", "Tape un mot", "Aucun résultat",
            { "$it résultats" }, "Mode expert seulement", "Expert", "Récentes", "Effacer")
        val tuned = mutableListOf<Entry>()
        // tagModifier turns the screen's tags (ss_field, ss_hit_<key>, ss_recent_<query>) into
        // test tags.
        rule.setContent {
            SettingsSearchScreen(SettingSearch(entries), entries, texts, store, expertMode = false,
                onClose = {}, onTune = { tuned += it }, tagModifier = { Modifier.testTag(it) },
                onOpenTelemetry = {})
        }
        // This text is checked before anything is typed, with expert mode off.
        rule.onNodeWithText("Mode expert seulement").assertExists()
        rule.onNodeWithTag("ss_field").performTextInput("som")

        // "som" is highlighted at the start of "sombre", and the expert entry carries its badge
        val node = rule.onNodeWithTag("ss_hit_theme", useUnmergedTree = true)
        // The unmerged tree exposes the title's own annotated text, which holds the highlight
        // spans.
        val title = rule.onAllNodesWithText("Thème sombre", useUnmergedTree = true).fetchSemanticsNodes()
            .single().config.getOrNull(SemanticsProperties.Text)!!.single()
        // In "Thème sombre", "som" runs from index 6 to the exclusive end 9, so there is exactly
        // one span, (6, 9).
        assertEquals(listOf(6 to 9), title.spanStyles.map { it.start to it.end })
        rule.onNodeWithText("Expert").assertExists()

        node.performClick()
        // The tap hands the entry itself to onTune.
        assertEquals(listOf("theme"), tuned.map { it.key })
        // The tap also saved the query to the store.
        assertEquals(listOf("som"), store.load())

        // with an empty query the stored search comes back and a tap reuses it
        rule.onNodeWithTag("ss_field").performTextClearance()
        // With the field empty, the stored "som" appears as a recent chip tagged with its text.
        rule.onNodeWithTag("ss_recent_som").performClick()
        rule.onNodeWithTag("ss_hit_theme").assertExists()
        // Reusing the recent refills the field as well as bringing back the hits.
        rule.onNodeWithTag("ss_field").assert(hasText("som"))
    }
}
