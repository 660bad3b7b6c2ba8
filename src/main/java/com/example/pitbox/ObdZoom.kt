package com.example.pitbox

// Zoom/pan-matematiken för OBD-grafen, utan Compose/Android.
object ObdZoom {
    const val MIN_SPAN = 5000L              // minsta omfång i ms

    // Zooma mot fokuspunkten (0 = vänsterkant, 1 = högerkant) med pinch-faktorn; fokuspunkten sitter
    // KVAR på sin position på skärmen oavsett hur mycket omfånget krymper/växer. Pan = uttryckt som
    // andel av det nya omfånget (inte pixlar/canvasbredd).
    fun apply(f: Long, t: Long, zoom: Float, dx: Float, c: Float): Pair<Long, Long> {
        val span = (t - f).toDouble()
        // Zoom is clamped to 0.2..5 per gesture, and the span never drops below five seconds.
        val ns = (span / zoom.coerceIn(0.2f, 5f)).coerceAtLeast(MIN_SPAN.toDouble())
        val focal = f + c * span                                  // fokuspunktens klockslag
        // Span 60000, zoom 2, c 0.5, dx 0: ns 30000, focal f+30000, nf f+15000.
        val nf = focal - c * ns - dx * ns
        return nf.toLong() to (nf + ns).toLong()
    }

    // Kläm omfånget mot inspelningens tid (zoom/pan får inte lämna den).
    fun clamp(f: Long, t: Long, from: Long, to: Long): Pair<Long, Long> {
        val full = to - from
        val span = (t - f).coerceIn(minOf(MIN_SPAN, full), full)
        // Span never exceeds full, so to - span stays at or above from.
        val a = f.coerceIn(from, to - span)
        return a to (a + span)
    }

    // Binär sökning: index för första samplet >= ms. Förutsätter stigande t.
    fun firstAtOrAfter(t: LongArray, ms: Long): Int {
        var lo = 0; var hi = t.size
        // Returns t.size when every sample is below ms.
        while (lo < hi) { val m = (lo + hi) / 2; if (t[m] < ms) lo = m + 1 else hi = m }
        return lo
    }
}
