package com.example.pitbox

import ch.quavivia.settingsearch.ExtraHit
import ch.quavivia.settingsearch.SearchSource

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
