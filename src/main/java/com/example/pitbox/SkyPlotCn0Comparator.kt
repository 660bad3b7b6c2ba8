/*
 * Orders satellites by ascending cn0 signal strength, using compareValues.
 */
package com.example.pitbox

import kotlin.comparisons.compareValues

class SkyPlotCn0Comparator : Comparator<Sky.Sat> {
    override fun compare(a: Sky.Sat, b: Sky.Sat): Int = compareValues(a.cn0, b.cn0)
}
