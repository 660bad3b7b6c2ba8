package com.example.pitbox

internal class HudItemIdComparator : Comparator<HudItem> {
    /**
     * Sorts by position in HudLayout.IDS; ids not listed give -1 and come first.
     */
    override fun compare(a: HudItem, b: HudItem) =
        compareValues(HudLayout.IDS.indexOf(a.id), HudLayout.IDS.indexOf(b.id))
}
