package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlin.Comparator

/** Orders lines so that the focused one comes after all others. */
internal class FocusFirstComparatorFirst(private val focus: MutableState<String?>) : Comparator<Line> {
    /**
     * Focused maps to 1, others 0; non-focused lines compare equal.
     */
    override fun compare(a: Line, b: Line): Int =
        (if (a.key == focus.value) 1 else 0).compareTo(if (b.key == focus.value) 1 else 0)
}
