package com.example.pitbox

import java.util.Comparator

// FocusLastComparator : trie les séries pour placer celle du canal sélectionné en dernier,
// afin qu'elle soit dessinée au premier plan.
internal class FocusLastComparator(private val focus: String) : Comparator<CtekPlot.Series> {
    /**
     * The focused key ranks 1 and every other key ranks 0, so the focused series sorts after all
     * others.
     */
    override fun compare(a: CtekPlot.Series, b: CtekPlot.Series): Int =
        compareValues(if (a.key == focus) 1 else 0, if (b.key == focus) 1 else 0)
}
