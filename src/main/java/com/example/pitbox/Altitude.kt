package com.example.pitbox

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Perfil de altitude ao longo da distância GPS, suavizado por média corrida, e métricas
 * inteiras (subida/descida, mínimo/máximo) mais os gradientes máximos.
 */
object Altitude {

    data class Profile(
        val distM: FloatArray,     // eixo de distância acumulada (m)
        val altM: FloatArray,      // altitude suavizada (m)
        val upM: Int,              // subida total (m)
        val downM: Int,            // descida total (m)
        val minM: Int,
        val maxM: Int,
        val slopeUpPct: Double,    // gradiente máx. de subida numa janela de ~slopeOverM m (%)
        val slopeDownPct: Double,
    )

    fun profile(t: Telemetry, window: Int = 31, slopeOverM: Double = 100.0): Profile? {
        val n = t.size
        /**
         * All-zero altitude is treated as having no altitude data.
         */
        if (t.alt.size != n || n < 10 || t.alt.all { it == 0f }) return null
        val d = FloatArray(n)
        for (i in 1 until n) d[i] = d[i - 1] +
            RaceBox.meters(t.lat[i - 1], t.lon[i - 1], t.lat[i], t.lon[i]).toFloat()
        // média corrida simétrica sobre índices
        val h = window / 2
        val a = FloatArray(n)
        for (i in 0 until n) {
            var s = 0.0; var c = 0
            for (k in max(0, i - h)..min(n - 1, i + h)) { s += t.alt[k]; c++ }
            a[i] = (s / c).toFloat()
        }
        var up = 0.0; var down = 0.0
        for (i in 1 until n) (a[i] - a[i - 1]).let { if (it > 0) up += it else down -= it }
        // gradiente máx.: janelas de ~slopeOverM m avançadas sobre a altitude suavizada
        var sUp = 0.0; var sDown = 0.0; var j = 0
        for (i in 0 until n) {
            // d never decreases, so j only moves forward and the scan stays linear.
            while (j < n - 1 && d[j] - d[i] < slopeOverM) j++
            val run = (d[j] - d[i]).toDouble()
            // Short runs near the end are skipped, which also avoids dividing by zero. With
            // slopeOverM 100, any run under 90 m is ignored.
            if (run >= slopeOverM * 0.9) {
                // A 4 m rise over 100 m gives 4 %. sDown stays at or below zero.
                val p = (a[j] - a[i]) / run * 100
                if (p > sUp) sUp = p
                if (p < sDown) sDown = p
            }
        }
        return Profile(
            d, a, Math.round(up).toInt(), Math.round(down).toInt(),
            Math.round(t.alt.min()), Math.round(t.alt.max()),
            sUp, sDown,
        )
    }

    /** Altitude de um corte de volta, suavizada (VertG.smooth); null se faltarem dados,
     *  houver NaN ou for toda zero. */
    fun ofLap(alt: FloatArray, a: LapTrace, r: Int = 10): FloatArray? {
        if (a.size < 10 || alt.size < a.first + a.size) return null
        val z = alt.copyOfRange(a.first, a.first + a.size)
        if (z.any { it.isNaN() } || z.all { it == 0f }) return null
        return VertG.smooth(z, r)
    }

    /** [lo,hi] arredondado a múltiplos de 5 m, com amplitude mínima de 10 m:
     *  passos de 5 m até 40 de amplitude, 10 até 100, depois 20. */
    fun axis(lo: Float, hi: Float): Triple<Float, Float, Float> {
        var l = floor(lo / 5.0).toFloat() * 5f
        var h = ceil(hi / 5.0).toFloat() * 5f
        // Example: lo 101 and hi 104 give 100..105. The 5 m span is widened around 102.5 to
        // 95..105.
        if (h - l < 10f) { val m = (l + h) / 2; l = floor((m - 5f) / 5.0).toFloat() * 5f; h = l + 10f }
        val step = if (h - l <= 40f) 5f else if (h - l <= 100f) 10f else 20f
        return Triple(l, h, step)
    }

    fun range(v: FloatArray) = if (v.isEmpty()) 0 else Math.round(v.max() - v.min())
}
