package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset

/** Воспроизведение сессии на карте: скорость ×1/×2/×4, звук, перемотка и
 *  интерполяция позиции. */
object MapPlay {
    val speed = mutableIntStateOf(1)

    /* Звук при воспроизведении; помнится в настройках. */
    val sound = mutableStateOf(try { Prefs.sp.getBoolean("map_sound", true) } catch (_: Throwable) { true })

    fun next() { speed.intValue = when (speed.intValue) { 1 -> 2; 2 -> 4; else -> 1 } }

    fun toggleSound() {
        sound.value = !sound.value
        try { Prefs.sp.edit().putBoolean("map_sound", sound.value).apply() } catch (_: Throwable) {}
    }

    /** Звуковой файл к сессии и его сдвиг (startedAt − старт видео), мс.
       Приоритет — video (или videoFull), иначе videoPhone; null, если нет ни одного. */
    fun soundOf(s: TrackSession): Pair<String, Long>? {
        val gp = s.video.ifEmpty { s.videoFull }
        return when {
            // Offset example: startedAt 10500 and videoStartMs 10000 give 500 ms. A zero start
            // time skips this file even if it is present, and the check falls through to
            // videoPhone.
            gp.isNotEmpty() && s.videoStartMs > 0L && s.startedAt > 0L ->
                gp to (s.startedAt - s.videoStartMs)
            s.videoPhone.isNotEmpty() && s.videoPhoneStartMs > 0L && s.startedAt > 0L ->
                s.videoPhone to (s.startedAt - s.videoPhoneStartMs)
            else -> null
        }
    }

    // ── драг-колесо (перемотка указателем) ───────────────────────────────────
    /** Ранг для визуала круга: smooth, если есть, иначе позиция picked в idx,
        иначе 0. */
    fun rankOf(smooth: Float?, picked: Int?, idx: List<Int>): Float =
        smooth ?: picked?.let { idx.indexOf(it).takeIf { i -> i >= 0 }?.toFloat() } ?: 0f

    /** Ранг → индекс точки: idx[r], где r = округлённый ранг. */
    fun idxAtRank(rank: Float, idx: List<Int>): Int =
        idx[(rank + 0.5f).toInt().coerceIn(0, idx.lastIndex)]

    /** Фракция позиции (0..1) для круга: ранг (rankOf) / (n − 1). */
    fun ringFraction(n: Int, smooth: Float?, picked: Int?, idx: List<Int>): Float {
        if (n < 2) return 0f
        val r = rankOf(smooth, picked, idx)
        return (r / (n - 1)).coerceIn(0f, 1f)
    }

    /** Фракция → ближайший ранг (0..n-1). */
    fun rankFromFraction(f: Float, n: Int): Int =
        (f.coerceIn(0f, 1f) * (n - 1) + 0.5f).toInt().coerceIn(0, n - 1)

    // ── интерполяция воспроизведения ─────────────────────────────────────────
    /** Стартовая позиция в idx: позиция маркера, если он найден и не в хвосте
        (последние две точки), иначе 0. */
    fun startAt(idx: List<Int>, marker: Int?): Int {
        val p = marker?.let { idx.indexOf(it) } ?: -1
        // Positions in the last two slots restart at 0, so at least two segments remain ahead.
        // With five points, position 3 gives 0.
        return if (p < 0 || p >= idx.size - 2) 0 else p
    }

    /** Доля отрезка idx[k]→idx[k+1], на которой target (ms). */
    fun frac(time: LongArray, idx: List<Int>, k: Int, target: Long): Float {
        if (k < 0 || k >= idx.size - 1) return 0f
        val a = time[idx[k]]; val b = time[idx[k + 1]]
        // Equal or decreasing times would make the division zero or negative, so such a segment
        // reports 0.
        if (b <= a) return 0f
        return ((target - a).toFloat() / (b - a)).coerceIn(0f, 1f)
    }

    // ── карта воспроизведения ────────────────────────────────────────────────
    /* Мировые координаты для дробной позиции pos (сегмент k + доля):
       линейная интерполяция между соседними точками. */
    fun at(wx: DoubleArray, wy: DoubleArray, pos: Float): Pair<Double, Double> {
        val n = wx.size; if (n == 0) return 0.0 to 0.0
        val k = pos.toInt().coerceIn(0, n - 1)
        val f = (pos - k).toDouble().coerceIn(0.0, 1.0)
        // At the last point k1 equals k, so positions past the end stay on that point. pos 2.25
        // lies a quarter of the way from point 2 to point 3.
        val k1 = (k + 1).coerceAtMost(n - 1)
        return (wx[k] + (wx[k1] - wx[k]) * f) to (wy[k] + (wy[k1] - wy[k]) * f)
    }

    /** Курс стрелки: секанта от pos вперёд на 0.8 индекса (у конца трека —
        последние 0.8 индекса), обе точки переводятся в экранные через scr. */
    fun headingAt(wx: DoubleArray, wy: DoubleArray, pos: Float,
                  scr: (Double, Double) -> Offset): Float {
        if (wx.size < 2) return 0f   // меньше двух точек — курса нет
        val hi = (wx.size - 1).toFloat()
        // Near the end the window slides back to keep a 0.8 span. With two points it runs from 0.2
        // to 1.
        val (p0, p1) = if (pos + 0.8f <= hi) pos to (pos + 0.8f)
                       else (hi - 0.8f).coerceAtLeast(0f) to hi
        val pA = at(wx, wy, p0); val pB = at(wx, wy, p1)
        return CarMarker.headingDeg(scr(pA.first, pA.second), scr(pB.first, pB.second))
    }

    /** Продвинуть k до последней точки с time ≤ target (линейный проход от k). */
    fun step(time: LongArray, idx: List<Int>, k: Int, target: Long): Int {
        var j = k
        // Only moves forward, so a target earlier than time[idx[k]] returns k unchanged.
        while (j < idx.size - 1 && time[idx[j + 1]] <= target) j++
        return j
    }
}
