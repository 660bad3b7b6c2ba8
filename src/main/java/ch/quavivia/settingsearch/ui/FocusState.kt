package ch.quavivia.settingsearch.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The single owner of "which card / row is the deep-link target highlighted".
 *
 * [go] normalizes (a target whose row key is not in [rows] leaves [row] null)
 * and then assigns [card] last, so [row] and [title] are already final when
 * [card] changes.
 *
 * @param rows row keys that can be highlighted directly.
 * @param sections cardKey → section index.
 * @param endCardKey the card sitting at the very end of the screen, if any;
 *  [atEnd] reports whether it is the armed card.
 * @param dangerCardKey a card that [dangerOpen] reports while it is the armed
 *  card.
 */
class FocusState(
    private val rows: Set<String>,
    private val sections: Map<String, Int>,
    private val endCardKey: String? = null,
    private val dangerCardKey: String? = null,
) {
    var card: String? by mutableStateOf(null)

    /** Title-label fallback for targets without a known row;
     *  mutual exclusion with [row] is enforced in code by [go]. */
    var title: String? by mutableStateOf(null)

    var row: String? by mutableStateOf(null)

    /** Flag for the row highlight; reset by [go]. */
    @Volatile var rowSeen = false

    /** Flag for the title highlight; reset by [go]. */
    @Volatile var seen = false

    /** Arm a new deep-link target; resets both flags on every call, and falls
     *  back to [settingTitle] when [rowKey] is not a known row. */
    fun go(cardKey: String?, settingTitle: String? = null, rowKey: String? = null) {
        // The two flags are plain volatile fields rather than Compose state, so resetting them
        // here never triggers recomposition by itself.
        rowSeen = false
        seen = false
        val r = if (rowKey != null && rowKey in rows) rowKey else null
        row = r
        title = if (r == null) settingTitle else null
        card = cardKey   // LAST
    }

    /** Single reset surface for the card, title and row. */
    fun clear() {
        // The seen flags are left as they are; only go resets them.
        card = null
        title = null
        row = null
    }

    fun isCard(key: String): Boolean = card == key
    /**
     * Yields null both for a null key and for a key with no section.
     */
    fun sectionOf(cardKey: String?): Int? =
        if (cardKey != null) sections[cardKey] else null

    fun section(): Int? = sectionOf(card)

    /**
     * The null check is needed: without it, no end card and no armed card would compare null ==
     * null and report true.
     */
    fun atEnd(): Boolean = endCardKey != null && card == endCardKey

    /**
     * Guarded like atEnd, so a missing danger card never matches an unarmed (null) card.
     */
    fun dangerOpen(): Boolean = dangerCardKey != null && card == dangerCardKey

    companion object {
        const val ROW_MS = 1800L
        const val SHOWN_MS = 4000L
    }
}
