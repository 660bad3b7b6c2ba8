package com.example.pitbox

import java.util.Comparator

// RpmComparator : trie les points de courbe par régime.
internal class RpmComparator : Comparator<Curves.Pt> {
    /**
     * Sorts ascending by rpm; points with equal rpm compare as 0.
     */
    override fun compare(a: Curves.Pt, b: Curves.Pt): Int = compareValues(a.rpm, b.rpm)
}
