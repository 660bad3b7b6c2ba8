/*
 * Robolectric unit tests of the settings search, one behaviour per test. They cover matching by
 * words and keywords regardless of case and accents, grouping by card, extra sources (including a
 * failing one), highlight ranges, and recent queries kept across a store. The entries are plain
 * data built by the entry helper.
 */
package ch.quavivia.settingsearch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingSearchTest {
    /**
     * The card label is the card key in capitals and the target is that card, so only the key,
     * title, card and keywords vary.
     */
    private fun entry(key: String, title: String, card: String, keywords: List<String> = emptyList()) =
        Entry(key, title, card, card.uppercase(), Target.Card(card), keywords = keywords)

    /**
     * Two entries share the "general" card; the keywords let a query match words that are not in a
     * title.
     */
    private val entries = listOf(
        entry("units", "Unités de vitesse", "general"),
        entry("theme", "Thème sombre", "general", keywords = listOf("nuit")),
        entry("nas", "Adresse du serveur", "nas", keywords = listOf("réseau")),
    )

    @Test fun findsEntriesByTheirWordsIgnoringAccentsAndGroupsByCard() {
        // "THEME" finds "Thème sombre", so matching ignores both case and accents.
        val r = SettingSearch(entries).search("THEME")
        assertEquals(listOf("theme"), r.groups.flatMap { g -> g.hits.map { it.entry.key } })
        // "reseau" matches only the keyword "réseau" of the nas entry, which is alone in its card
        // group.
        val byKeyword = SettingSearch(entries).search("reseau")
        assertEquals("nas", byKeyword.groups.single().cardKey)
        // every term must match: one unknown word drops the entry
        assertEquals(0, SettingSearch(entries).search("theme inconnu").count)
        // an empty query asks nothing
        assertEquals(0, SettingSearch(entries).search("   ").count)
    }

    @Test fun extraSourcesAddGroupsAndAFailingSourceIsIgnored() {
        val ok = object : SearchSource {
            override fun search(query: String) = listOf(ExtraHit("Journées", "Journée $query"))
        }
        val broken = object : SearchSource {
            override fun search(query: String): List<ExtraHit> = throw IllegalStateException()
        }
        // The failing source is listed first; its exception does not stop the next source, and
        // count is 1 because "magny" matches no entry, only the extra hit.
        val r = SettingSearch(entries, listOf(broken, ok)).search("magny")
        assertEquals(listOf("Journées"), r.extras.map { it.name })
        assertEquals(1, r.count)
    }

    @Test fun highlightPrefersWordStartsAndMergesTouchingRanges() {
        // "ea" inside "reseau" is skipped for the word start further on
        assertEquals(listOf(8..9), Highlight.ranges("reseau, eau", listOf("ea")))
        // The ranges are inclusive: "se" (0..1) and "sec" (0..2) overlap at the start and merge
        // into 0..2.
        assertEquals(listOf(0..2), Highlight.ranges("section", listOf("se", "sec")))
        assertTrue(Highlight.ranges("abc", listOf("x")).isEmpty())
    }

    @Test fun recentsKeepTheNewestFirstWithoutDuplicatesAcrossAStore() {
        val app = RuntimeEnvironment.getApplication()
        var list = RecentsStore(app, "pitbox_settings_search", "recent").load()
        // "PNEUS" replaces the earlier "pneus" and moves to the front; per the assertion, "x" is
        // not kept.
        for (q in listOf("pneus", "nas", "PNEUS", "x")) list = Recents.add(list, q)
        assertEquals(listOf("PNEUS", "nas"), list)
        // Twelve more queries push the list past Recents.MAX.
        repeat(12) { list = Recents.add(list, "q$it") }
        RecentsStore(app, "pitbox_settings_search", "recent").save(list)
        val back = RecentsStore(app, "pitbox_settings_search", "recent").load()
        // A fresh store reads back a list capped at MAX with the newest query first.
        assertEquals(Recents.MAX, back.size)
        assertEquals("q11", back.first())
    }
}
