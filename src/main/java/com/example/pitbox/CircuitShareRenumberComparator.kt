package com.example.pitbox

/** Trie les virages par numéro. */
class CircuitShareRenumberComparator : Comparator<CircuitCorners.Fc> {
    /**
     * Ascending by n; ties return 0 and keep no order.
     */
    override fun compare(a: CircuitCorners.Fc, b: CircuitCorners.Fc): Int =
        compareValues(a.n, b.n)
}
