package com.example.pitbox

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(PitBoxTestRunner::class)
class DayShareTextTest {
    @Test fun theDayRecapFillsTheFrenchTextsWithTheDaysValues() {
        val app = RuntimeEnvironment.getApplication()
        val day = TrackDay(date = "2026-06-03", track = "Dijon-Prenois", airTemp = 21.0)
        Repo.saveDay(day)
        Repo.saveSession(TrackSession(dayId = day.id, number = 2, laps = listOf(95_400L, 93_250L),
            cold = listOf(1.9, 1.9, 2.0, 2.0)))
        val text = DayShare.text(app, day.id)
        assertTrue(text, text.contains("Dijon-Prenois"))
        assertTrue(text, text.contains("Air 21"))
        assertTrue(text, text.contains("Session 2"))
        assertTrue(text, text.contains("2 tours · meilleur " + Units.lap(93_250L)))
        assertTrue(text, text.contains("Pressions à froid : "))
    }
}
