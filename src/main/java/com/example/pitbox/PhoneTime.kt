package com.example.pitbox

import android.text.format.DateFormat

/** Format d'heure selon le réglage téléphone (24h ↔ 12h AM/PM), sauf surcharge réglages. */
object PhoneTime {
    /** Surcharge de l'app (null = celle du téléphone). */
    @Volatile var is24Override: Boolean? = null

    /**
     * Any failure reading the phone setting falls back to 24h.
     */
    fun is24(): Boolean = is24Override ?: runCatching { DateFormat.is24HourFormat(PitBoxApp.instance) }.getOrDefault(true)

    /** Pattern d'heure seule : "HH:mm" (24h) ou "h:mm a" (AM/PM). */
    fun hm(is24: Boolean = this.is24()): String = if (is24) "HH:mm" else "h:mm a"

    /** Pattern date+heure court ("dd.MM HH:mm"), optionnellement avec l'année. */
    fun dateHm(year: Boolean = false, is24: Boolean = this.is24()): String = (if (year) "dd.MM.yyyy " else "dd.MM ") + hm(is24)
}
