package com.example.pitbox

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2

// Kinds of car marker icon; an unknown kind falls back to DEFAULT.
internal object CarMarker {
    const val DEFAULT = "puce"
    val KINDS =
            listOf(
                DEFAULT,
                "f1",
                "coupe",
                "cabrio",
                "berline",
                "super",
                "kart",
                "moto"
            )

    /**
     * Matching is exact and case-sensitive; any kind not in KINDS, an empty one included, becomes
     * DEFAULT, so the result is always a listed kind.
     */
    fun valid(k: String) = if (k in KINDS) k else DEFAULT

    // Angle in degrees of the move from the previous to the current point, measured
    // from the +x axis towards +y. 0 when there's no motion.
    fun headingDeg(prev: Offset, cur: Offset): Float =
            if (prev == cur) 0f
            else Math.toDegrees(
                            atan2((cur.y - prev.y).toDouble(), (cur.x - prev.x).toDouble())
                        )
                    .toFloat()
}
