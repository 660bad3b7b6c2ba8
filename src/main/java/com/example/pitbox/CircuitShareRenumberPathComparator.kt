package com.example.pitbox

/** Trie les virages selon leur écart au point de départ le long du tracé, dans le sens suivi. */
class CircuitShareRenumberPathComparator(
    private val path: List<Pair<Double, Double>>,
    private val reverse: Boolean,
    private val startIndex: Int,
    private val count: Int
) : Comparator<CircuitCorners.Fc> {

    private fun offset(w: CircuitCorners.Fc): Int {
        val nearest = CircuitShare.nearestIdx(path, w.lat, w.lon)
        // Adding count keeps the result non-negative: count 100, start 90, nearest 5 gives 15
        // forward, 85 reversed.
        return if (reverse) (startIndex - nearest + count) % count
        else (nearest - startIndex + count) % count
    }

    override fun compare(a: CircuitCorners.Fc, b: CircuitCorners.Fc): Int =
        compareValues(offset(a), offset(b))
}
