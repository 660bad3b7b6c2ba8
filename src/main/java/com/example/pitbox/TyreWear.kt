package com.example.pitbox

/**
 * Estimated tyre wear (100 % = new, 0 % = to change). Displayed as a label
 * or a readable sentence.
 */
object TyreWear {
    /** Wear percentages offered by default (5 steps). */
    fun choices() = listOf(100, 75, 50, 25, 0)

    /** How many sessions are recorded with this set (= "use" counter). */
    fun sessions(all: List<TrackSession>, setId: String): Int =
        if (setId.isEmpty()) 0 else all.count { it.tyreSetId == setId }

    /** Level 0 (to change) to 2 (still usable) — for the color codes. */
    fun level(w: Int): Int = when {
        w >= 50 -> 2   // >= 50 % left: still usable
        w >= 25 -> 1   // getting hard
        else -> 0      // to change
    }

    /** String resource of the short wear label. */
    fun label(w: Int): Int = when {
        // Thresholds match choices(), so in-between values round down: 60 gets the 50 label, and
        // anything above 100 reads as new.
        w >= 100 -> R.string.wear_new
        w >= 75 -> R.string.wear_75
        w >= 50 -> R.string.wear_50
        w >= 25 -> R.string.wear_25
        else -> R.string.wear_0
    }

    /** Readable sentence, French. */
    fun text(w: Int): String = when {
        w >= 100 -> "neufs"
        // Negative values also read as to change; 60 gives "usés, il reste environ 60 %".
        w <= 0 -> "à changer"
        else -> "usés, il reste environ $w %"
    }
}
