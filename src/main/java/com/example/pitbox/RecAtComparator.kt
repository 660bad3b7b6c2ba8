/*
 * Orders Ctek.Rec values ascending by their at field, using compareValues.
 */
package com.example.pitbox

private class RecAtComparator : Comparator<Ctek.Rec> {
    override fun compare(a: Ctek.Rec, b: Ctek.Rec): Int = compareValues(a.at, b.at)
}
