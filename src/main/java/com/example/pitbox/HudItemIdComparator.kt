package com.example.pitbox

// Ordena pelo índice do id em HudLayout.IDS (ordem de desenho).
class HudItemIdComparator : Comparator<HudItem> {
    /**
     * Ids missing from IDS give -1, so they sort before every listed id.
     */
    override fun compare(a: HudItem, b: HudItem) =
        compareValues(HudLayout.IDS.indexOf(a.id), HudLayout.IDS.indexOf(b.id))
}
