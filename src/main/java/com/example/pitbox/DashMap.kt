package com.example.pitbox

/** Premier index d'un tableau de temps de tour croissants (s) qui atteint un temps donné (ms). */
object DashMap {
    fun ghostIndex(refT: FloatArray, lapMs: Long): Int? {
        if (refT.isEmpty() || lapMs <= 0) return null
        val t = lapMs / 1000f
        // A time past the last entry clamps to the last index.
        if (t >= refT.last()) return refT.size - 1
        var lo = 0; var hi = refT.size - 1
        // Finds the first time >= t. For example, [0.5, 1.0, 1.5] with 1200 ms gives index 2.
        while (lo < hi) { val mid = (lo + hi) / 2; if (refT[mid] < t) lo = mid + 1 else hi = mid }
        return lo
    }
}
