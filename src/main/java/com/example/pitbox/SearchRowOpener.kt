package com.example.pitbox

// Expands only the matched row and focuses its card.
internal class SearchRowOpener(private val sb: CardSearch.Sub, private val onClose: () -> Unit) : () -> Unit {
    /**
     * Focuses the card, marks its row expanded and sets it as the goTo row, then closes.
     */
    override fun invoke() {
        Folds.focus(listOf(sb.card))
        Folds.rows[sb.row] = true
        Folds.goTo.value = sb.row
        onClose()
    }
}
