/*
 * Orders clips latest first by swapping the arguments to compareValues.
 */
package com.example.pitbox

/** Le plus récent d'abord. */
private class ClipStartDescending : Comparator<GoProMedia.Clip> {
    override fun compare(a: GoProMedia.Clip, b: GoProMedia.Clip) =
        compareValues(b.startMs, a.startMs)
}
