package com.example.pitbox

import androidx.compose.runtime.MutableState

// Comparator that sorts a series key so the focused series comes last.
private class FocusSortComparator(private val focus: MutableState<String>) : Comparator<String> {
    /**
     * Because false sorts before true, the focused key comes last and all other keys compare as
     * equal.
     */
    override fun compare(a: String, b: String): Int =
        (a == focus.value).compareTo(b == focus.value)
}
