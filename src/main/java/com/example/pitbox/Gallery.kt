package com.example.pitbox

/// Zostaví dáta pre galériu: zjazdy, ich jazdy a médiá k nim.
object Gallery {
    /// Médium jednej jazdy. Jedna položka v zozname galérie.
    data class Media(
        val thumbKey: String,
        val kind: String,
        val uri: String,
        val name: String = "",
        /// Video je len na NASe, v telefóne chýba.
        val nasOnly: Boolean = false
    )

    /// Jedna jazda so všetkým, čo k nej patrí. Slúži ako položka v zozname galérie.
    data class SessionGroup(val session: TrackSession, val media: List<Media>)

    /// Zjazd s fotkami a jazdami, ktoré majú médiá.
    data class DayGroup(val day: TrackDay, val photos: List<String>, val sessions: List<SessionGroup>) {
        /**
         * E.g. 2 photos plus sessions with 3 and 1 media give 6.
         */
        val count: Int get() = photos.size + sessions.sumOf { it.media.size }
    }

    /// Médiá jednej jazdy: videá v telefóne alebo len na NASe, ďalšie videá a exporty.
    fun mediaOf(s: TrackSession, nasOnly: List<String>, exports: List<VideoExports.Item>): List<Media> {
        val out = ArrayList<Media>()
        // Kinds are checked in this fixed order, which sets their order in the list. A local file
        // wins over a NAS-only entry; a kind with neither is left out.
        for (k in listOf("light", "full", "phone", "hud")) {
            val u = VideoNas.localOf(s, k)
            when {
                u.isNotEmpty() -> out.add(Media(VideoThumbs.key(s.id, k), k, u))
                k in nasOnly -> out.add(Media(VideoThumbs.key(s.id, k), k, "", nasOnly = true))
            }
        }
        for (v in MoreVideos.parse(s.videoMore))
            // Extra videos share kind "more", so the thumbnail key comes from the uri.
            out.add(Media(VideoThumbs.keyOfUri(s.id, v.uri), "more", v.uri, v.name))
        // Export, ktorý je HUD videom jazdy, sa vynechá.
        for (e in exports.filter { it.uri != s.videoHud })
            out.add(Media(VideoThumbs.keyOfUri(s.id, e.uri), "export", e.uri, e.label))
        return out
    }

    /// Zjazdy so svojimi jazdami, najnovšie prvé; zjazdy a jazdy bez médií sa vynechajú.
    fun build(
        days: List<TrackDay>,
        carId: String?,
        sessionsOf: (String) -> List<TrackSession>,
        nasOnlyOf: (String) -> List<String>,
        exportsOf: (String) -> List<VideoExports.Item>
    ): List<DayGroup> {
        val out = ArrayList<DayGroup>()
        // A null carId keeps every day; days go newest first, sessions by ascending number.
        for (d in days.filter { carId == null || it.carId == carId }.sortedByDescending { it.date }) {
            val sess = sessionsOf(d.id).sortedBy { it.number }.mapNotNull { s ->
                val med = mediaOf(s, nasOnlyOf(s.id), exportsOf(s.id))
                if (med.isEmpty()) null else SessionGroup(s, med)
            }
            val g = DayGroup(d, d.photos, sess)
            // A day with photos stays even when no session has media.
            if (g.count > 0) out.add(g)
        }
        return out
    }

    /// Počet fotiek a médií v galérii pre dané auto.
    fun countFor(carId: String): Int =
        build(
            Repo.data.days, carId,
            { Repo.sessionsOf(it) },
            { VideoNas.nasOnlyOf(it) },
            { VideoExports.list(it) }
        ).sumOf { it.count }
}
