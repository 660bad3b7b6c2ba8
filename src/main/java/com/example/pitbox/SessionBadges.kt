package com.example.pitbox

import android.content.Context

/**
 * štítky senzorů u jízdy: odvozují se z údajů a souborů jízdy, bez vlastního formátu.
 * Mobilní jízda (.phone.csv) se neplete s RaceBoxem.
 */
object SessionBadges {

    /** příznaky -> id štítků, v pevném pořadí */
    fun list(racebox: Boolean, phone: Boolean, obd: Boolean, hr: Boolean, video: Boolean, ruuvi: Boolean): List<String> =
        buildList {
            if (racebox) add("racebox")
            if (phone) add("phone")
            if (obd) add("obd")
            if (hr) add("hr")
            if (video) add("video")
            if (ruuvi) add("ruuvi")
        }

    /** id štítků pro jednu jízdu: TrackSession (+ HrStore, RuuviLog) */
    fun of(ctx: Context, s: TrackSession): List<String> {
        val racebox = s.source == "racebox" && s.telemetry.isNotEmpty()
        // Phone recordings also have source "racebox". Only the .phone.csv suffix tells them
        // apart.
        val phone = racebox && s.telemetry.endsWith(".phone.csv")
        // Any failure of the lookup means no HR badge.
        val hr = runCatching { HrStore.get(ctx, s.id) != null }.getOrDefault(false)
        // ruuvi štítek = aspoň jedno měření Ruuvi z daného dne v okně jízdy
        val ruuvi = s.startedAt > 0 && runCatching {
            val date = Repo.day(s.dayId)?.date ?: return@runCatching false
            val end = s.startedAt + s.durationMs
            RuuviLog.readings(ctx, date).any { it.first in s.startedAt..end }
        }.getOrDefault(false)
        // The RaceBox badge is withheld for phone recordings, so at most one of the two appears.
        return list(racebox && !phone, phone, s.obdFile.isNotEmpty(), hr, s.hasVideo(), ruuvi)
    }

    /** string resource pro id štítku; neznámé id dostane ruuvi */
    fun icon(b: String): Int = when (b) {
        "racebox" -> R.string.sb_racebox
        "phone" -> R.string.sb_phone
        "obd" -> R.string.sb_obd
        "hr" -> R.string.sb_hr
        "video" -> R.string.sb_video
        "ruuvi" -> R.string.sb_ruuvi
        else -> R.string.sb_ruuvi
    }
}
