package com.example.pitbox

/** Trie les virages par numéro. */
class CircuitShareParseDataComparator : Comparator<CircuitCorners.Fc> {
    /**
     * Ascending by n; equal numbers compare as 0.
     */
    override fun compare(a: CircuitCorners.Fc, b: CircuitCorners.Fc): Int =
        compareValues(a.n, b.n)
}
