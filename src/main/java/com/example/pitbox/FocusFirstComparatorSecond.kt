package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlin.Comparator

/** Orders lines so that the focused one comes after all others. */
internal class FocusFirstComparatorSecond(private val focus: MutableState<String?>) : Comparator<Line> {
    /**
     * Same ordering: the focused line sorts last, others stay tied.
     */
    override fun compare(a: Line, b: Line): Int =
        (if (a.key == focus.value) 1 else 0).compareTo(if (b.key == focus.value) 1 else 0)
}
