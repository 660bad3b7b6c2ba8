package com.example.pitbox

/** Tri des éléments par le premier groupe de [GoProMedia.NAME] trouvé dans leur nom. */
private class ItemByNameGroup : Comparator<GoProMedia.Item> {
    /**
     * Every name must match NAME or this throws; groups compare as text.
     */
    override fun compare(a: GoProMedia.Item, b: GoProMedia.Item): Int =
        compareValues(GoProMedia.NAME.find(a.name)!!.groupValues[1], GoProMedia.NAME.find(b.name)!!.groupValues[1])
}
