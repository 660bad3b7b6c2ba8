/*
 * Handles key events for one octet field. A Backspace press in an empty field other than the first
 * moves focus to the previous field and consumes the event.
 */
package ch.quavivia.nassync.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Backspace on an empty IPv4 octet moves focus back to the previous octet. */
internal class IpFieldKeyHandler(
    private val text: String,
    private val index: Int,
    private val focus: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = onKeyEvent(event)
    /**
     * Only KeyDown counts, so one press moves focus once, and index > 0 keeps focus[index - 1] in
     * range.
     */
    private fun onKeyEvent(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown && e.key == Key.Backspace && text.isEmpty() && index > 0) {
            focus[index - 1].requestFocus()
            true
        } else {
            false
        }
}
