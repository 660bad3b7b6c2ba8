package ch.quavivia.nassync.ui

import ch.quavivia.nassync.tech.FormatInfo

/**
 * Sealed, so a when over every state needs no else branch.
 */
sealed class FormatState {
    data object Loading : FormatState()
    data object Missing : FormatState()
    data object Unreadable : FormatState()
    data class Ok(val f: FormatInfo) : FormatState()
    data class Error(val why: String) : FormatState()
}
