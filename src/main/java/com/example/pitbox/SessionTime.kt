package com.example.pitbox

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Heures de session : conversion de l'heure tapée en instant, fuseau de la piste et heure affichée.
 */
object SessionTime {

    /**
     * Instant de la session, calé dans le fuseau donné. `null` si la date ou l'heure tapée est illisible.
     */
    fun at(date: String, hm: String, zone: ZoneId): Long? = runCatching {
        // Only H:MM or HH:MM passes: "9:5" and "09:05:30" give null.
        if (!hm.trim().matches(Regex("\\d{1,2}:\\d{2}"))) return@runCatching null
        // Out-of-range values like "25:00" or "2024-02-30" throw, and runCatching turns that into
        // null.
        LocalDate.parse(date)
            .atTime(LocalTime.parse(hm.trim().padStart(5, '0'))) // "9:05" → "09:05"
            .atZone(zone).toInstant().toEpochMilli()
    }.getOrNull()

    /**
     * Fuseau de la piste, en repli le fuseau du téléphone.
     */
    fun zoneOf(day: TrackDay?, fallback: ZoneId = ZoneId.systemDefault()): ZoneId =
        day?.zone?.takeIf { it.isNotBlank() }?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: fallback

    /**
     * Heure affichée : l'instant stable recalculé dans le fuseau [phone] s'il existe, sinon l'heure
     * saisie. [pattern] largeur voulue : [PhoneTime.hm].
     */
    fun show(s: TrackSession, phone: ZoneId = ZoneId.systemDefault(),
             pattern: String = PhoneTime.hm()): String =
        if (s.timeAt > 0L)
            /**
             * Only a positive timeAt counts as set; the result shifts by the offset between the
             * stored zone and the phone zone.
             */
            Instant.ofEpochMilli(s.timeAt).atZone(phone)
                .format(DateTimeFormatter.ofPattern(pattern))
        else s.time
}
