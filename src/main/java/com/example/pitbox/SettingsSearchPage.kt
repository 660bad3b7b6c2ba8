package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ch.quavivia.settingsearch.Entry
import ch.quavivia.settingsearch.ExtraHit
import ch.quavivia.settingsearch.RecentsStore
import ch.quavivia.settingsearch.SearchSource
import ch.quavivia.settingsearch.SettingSearch
import ch.quavivia.settingsearch.ui.SearchTexts
import ch.quavivia.settingsearch.ui.SettingsSearchScreen

/**
 * Search over the app's data (days, sessions, cars) for the search on the
 * Settings page: every [Search.Hit] becomes an [ExtraHit] in its group.
 */
object SettingsSearchPage {

    /** Section titles (= the group separators). */
    data class Groups(val days: String, val sessions: String, val cars: String)

    /** Turns a hit into an [ExtraHit]: session hits go to the sessions group,
     *  day hits to the days group, everything else to the cars group. */
    fun toExtra(h: Search.Hit, g: Groups): ExtraHit {
        /**
         * Session is checked before day, so a hit carrying both ids lands in the sessions group.
         */
        val group = when {
            h.sessionId != null -> g.sessions
            h.dayId != null -> g.days
            else -> g.cars
        }
        /**
         * The hit itself is passed as the last argument.
         */
        return ExtraHit(group, h.title, h.snippet, h)
    }

    /** [SearchSource] for the Kit search on the Settings page. The queried corpus
     *  is delivered live through [data]; no corpus → no hits. */
    class DataSource(
        private val g: Groups,
        private val label: (Int) -> String,
        private val data: () -> PitData?,
    ) : SearchSource {
        override fun search(query: String): List<ExtraHit> {
            // The corpus is read on every query; null returns no hits without calling Search.find.
            val d = data() ?: return emptyList()
            return Search.find(query, d, label).map { toExtra(it, g) }
        }
    }
}

// Settings search: opened on demand from the top-bar so the index is only
// built when used. Searches the settings plus the days, sessions and cars of
// the loaded data. Selecting a result jumps straight to the setting (via
// Folds.focus) or into the telemetry.

@Composable
fun SettingsSearchButton() {
    if (!Layout2.on) return
    var open by remember { mutableStateOf(false) }
    ToolButton(ToolIcons.search, stringResource(R.string.tb_search), { open = true })
    // The index is remembered inside the dialog, so it is dropped on close and rebuilt on the next
    // opening.
    if (open) SettingsSearchDialog { open = false }
}

@Composable
private fun SettingsSearchDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Keeps only the text before the number in the session title, e.g. "Session 0" gives
    // "Session". Each session hit is labelled with it plus its own value.
    val sessionLabel = stringResource(R.string.session_title, 0).substringBefore("0").trim()
    val groups = SettingsSearchPage.Groups(
        stringResource(R.string.ss_g_days),
        stringResource(R.string.ss_g_sessions),
        stringResource(R.string.ss_g_cars),
    )
    val entries = remember { SettingsIndex.build(ctx) }
    // Keyed on entries, which is remembered once, so the engine is built once per opening of the
    // dialog.
    val engine = remember(entries) {
        SettingSearch(
            entries,
            listOf(SettingsSearchPage.DataSource(groups, { "$sessionLabel $it" }) { Repo.data }),
        )
    }
    val recents = remember { RecentsStore(ctx, "pitbox_settings_search", "recent") }
    val texts = SearchTexts(
        back = stringResource(R.string.common_back),
        title = stringResource(R.string.l2_search_title),
        hint = stringResource(R.string.l2_search_ph),
        start = stringResource(R.string.ss_start),
        none = stringResource(R.string.l2_search_none),
        results = remember(ctx) { { n: Int -> ctx.getString(R.string.ss_results, n) } },
        expertMsg = stringResource(R.string.ss_expert_msg),
        expertTag = stringResource(R.string.ss_expert_tag),
        recentTitle = stringResource(R.string.ss_recent),
        recentClear = stringResource(R.string.ss_recent_clear),
    )
    // usePlatformDefaultWidth = false lets the full-size Surface cover the whole screen instead of
    // the platform dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Choosing a setting focuses its card, and, if it has a row key, expands that row and
            // sets it as the goTo target, all before closing. A telemetry hit whose payload is not
            // a Search.Hit only closes the dialog.
            SettingsSearchScreen(
                engine, entries, texts, recents,
                expertMode = true,
                onClose = onClose,
                onTune = { e: Entry ->
                    Folds.focus(listOf(e.cardKey))
                    e.target.rowKey?.let { k -> Folds.rows[k] = true; Folds.goTo.value = k }
                    onClose()
                },
                tagModifier = { tag -> Modifier.testTag(tag) },
                onOpenTelemetry = { hit: ExtraHit ->
                    (hit.payload as? Search.Hit)?.let { h -> SearchNav.go.value = h }
                    onClose()
                },
            )
        }
    }
}
