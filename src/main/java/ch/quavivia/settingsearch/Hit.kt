package ch.quavivia.settingsearch

import kotlin.ranges.IntRange

/** Un réglage trouvé pour les mots tapés. */
data class Hit(
    val entry: Entry,
    val score: Int,
    /** Tranches du titre à surligner (indices dans le titre). */
    val titleRanges: List<IntRange>,
)
