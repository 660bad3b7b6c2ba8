/*
 * Unit tests for the app's small helpers: sealing and opening secrets with a keystore key, showing
 * ISO dates in the default locale, turning sector times into colour classes, and accent-free word
 * search over cars, days and sessions. The search test also checks the group the Settings search
 * page gives each hit. Each test builds its own data, and the date test changes the default locale
 * and puts it back.
 */
package com.example.pitbox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Robolectric runs these tests with a bare android.app.Application, so the app's own start-up code
 * does not run for them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreHelpersTest {
    @Test fun secretsSealAndOpenWithTheKeystoreKeyAndRefuseForeignOrAlteredData() {
        // The keystore provider is installed before the first seal, because sealing needs its key.
        stubs.keystore.AndroidKeyStoreStandIn.install()
        val sealed = Secrets.seal("mot de passe")
        assertTrue(Secrets.isSealed(sealed))
        // Two seals of the same text differ, so sealed values are checked by opening them and
        // never by comparing them.
        assertNotEquals(sealed, Secrets.seal("mot de passe"))
        assertEquals("mot de passe", Secrets.open(sealed))
        // Text that is not sealed passes through open unchanged.
        assertEquals("en clair", Secrets.open("en clair"))
        // Empty text seals to empty text instead of to a sealed value.
        assertEquals("", Secrets.seal(""))
        // The last four characters are replaced with a group that differs from what is there, so
        // the sealed text always changes.
        val altered = sealed.dropLast(4) + (if (sealed.endsWith("AAAA")) "BBBB" else "AAAA")
        assertThrows(Exception::class.java) { Secrets.open(altered) }
        // sealed under another key (a new install): refused
        stubs.keystore.AndroidKeyStoreStandIn.clear()
        assertThrows(Exception::class.java) { Secrets.open(sealed) }
    }

    @Test fun prettyDateShowsIsoDatesInTheDeviceLanguageAndLeavesOtherTextAlone() {
        // The default locale is saved here and restored in finally, so the French locale never
        // leaks into other tests.
        val was = Locale.getDefault()
        Locale.setDefault(Locale.FRANCE)
        try {
            assertEquals("3 juin 2025", prettyDate("2025-06-03"))
            assertEquals("03/06/2025", "2025-06-03".prettyDate(FormatStyle.SHORT))
            assertEquals("", prettyDate(""))
            // Text that does not parse as an ISO date comes back as it was.
            assertEquals("bientôt", prettyDate("bientôt"))
        } finally {
            Locale.setDefault(was)
        }
    }

    @Test fun sectorClassesFollowTheReferenceThenTheSessionBest() {
        // 0 grey, 1 yellow, 2 green, 3 purple, as on the Chronos tiles
        assertEquals(0, SectorColor.of(null, 31f, 29f))
        assertEquals(0, SectorColor.of(30f, null, null))
        // 29 equals the best 29, which gives purple (3). 30 equals only the reference 30, which
        // gives green (2). 32 is slower than the reference 30, which gives yellow (1).
        assertEquals(3, SectorColor.of(29f, 31f, 29f))
        assertEquals(2, SectorColor.of(30f, 30f, 29f))
        assertEquals(1, SectorColor.of(32f, 30f, 29f))
        assertEquals(0xFFC084FC.toInt(), SectorColor.rgb(3))
    }

    @Test fun searchFindsCarsDaysAndSessionsByEveryWordWithoutAccents() {
        assertEquals("etoile du circuit", Search.norm("Étoile du Circuit"))
        val car = Car(id = "c1", name = "Clio", model = "RS 3")
        val day = TrackDay(id = "d1", carId = "c1", date = "2025-06-03", track = "Magny-Cours")
        val s1 = TrackSession(id = "s1", dayId = "d1", number = 1)
        val s2 = TrackSession(id = "s2", dayId = "d1", number = 2, notes = "Pneus froids, sous-virage en entrée")
        val data = PitData(cars = listOf(car), days = listOf(day), sessions = listOf(s1, s2))
        // The lambda builds each session's label from its number, and matches and titles use that
        // label.
        val find = { q: String -> Search.find(q, data) { "Session $it" } }

        // A car hit has no day or session id and an empty snippet.
        assertEquals(listOf(Search.Hit(null, null, "c1", "Clio", "")), find("CLIO"))
        // the day alone: its sessions are not listed for the day's name
        assertEquals(listOf("d1" to null), find("magny").map { it.dayId to it.sessionId })
        // "session 2" matches only s2, through its built label, so every word of the query must
        // match the same hit.
        assertEquals(listOf("d1" to "s2"), find("magny session 2").map { it.dayId to it.sessionId })
        val hit = find("entree").single()
        // A session title joins its label, the day's track and the formatted date with " · ".
        assertEquals("Session 2 · Magny-Cours · " + prettyDate("2025-06-03"), hit.title)
        assertEquals("Pneus froids, sous-virage en entrée", hit.snippet)
        // "pluie" matches nothing, so the whole query gives no hits.
        assertEquals(emptyList<Search.Hit>(), find("magny pluie"))
        // A blank query gives no hits, not every item.
        assertEquals(emptyList<Search.Hit>(), find("  "))

        // the Settings page search puts each hit in its group
        val groups = SettingsSearchPage.Groups("Journées", "Séances", "Véhicules")
        // The last lambda supplies the data the page searches each time.
        val page = SettingsSearchPage.DataSource(groups, { "Session $it" }) { data }
        assertEquals(listOf("Véhicules"), page.search("clio").map { it.group })
        assertEquals(listOf("Journées"), page.search("magny").map { it.group })
        assertEquals(listOf("Séances"), page.search("froids").map { it.group })
    }
}
