package com.example.pitbox

/** Tri des clips par début croissant. */
private class ClipStartAscendingForPick : Comparator<GoProMedia.Clip> {
    /**
     * Equal starts compare as zero, so a stable sort keeps their order.
     */
    override fun compare(a: GoProMedia.Clip, b: GoProMedia.Clip) =
        compareValues(a.startMs, b.startMs)
}
