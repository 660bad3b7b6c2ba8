package com.example.pitbox

/* ═════════════════════════════════════════════════════════════════════════════
   VOIX — conseils piste vocalisés
   Le virage le plus coûteux d'un tour face au référentiel, et le type d'erreur.
   ═════════════════════════════════════════════════════════════════════════════ */

object VoiceTips {

  /** Pour un tour vs le référentiel : le virage le plus coûteux et pourquoi. */
  fun worst(a: LapTrace, best: LapTrace): Triple<Int, String, Float>? {
    // écart de temps cumulé à la distance x du référentiel
    fun dt(x: Float): Float =
      a.at(a.time, a.length * x / best.length) - best.at(best.time, x)

    val cb = Corners.find(best)
    if (cb.isEmpty()) return null
    val ca = Corners.find(a)
    // Because bl starts at 0.1, a corner losing 0.1 or less is never reported.
    var bi = -1; var bl = 0.1f; var kind = ""
    cb.forEachIndexed { i, c ->
      val m = Corners.match(c, best, ca, a) ?: return@forEachIndexed
      // The loss is how much the gap grows from 20 before the reference braking point to 100 past
      // the apex, with both ends clamped to the lap.
      val loss = dt((c.apex + 100f).coerceAtMost(best.length)) -
        dt((c.brake - 20f).coerceAtLeast(0f))
      if (loss > bl) {
        bi = i; bl = loss
        // The braking point of a is scaled to the reference length before comparison, with a
        // margin of 10 for braking and 3 for speeds.
        kind = if (m.brake * best.length / a.length < c.brake - 10f) "later"
               else if (m.minKmh < c.minKmh - 3f) "carry" else if (m.exitKmh < c.exitKmh - 3f) "exit"
               else if (m.brake * best.length / a.length > c.brake + 10f) "earlier" else "carry"
      }
    }
    // The returned corner number is 1-based.
    return if (bi < 0) null else Triple(bi + 1, kind, bl)
  }

  /** "1 42 7" pour 1'42"67 : minutes, secondes, dixièmes. */
  fun lapWords(ms: Long): String {
    // The time is rounded to tenths. For example, 102 670 ms gives 1027 tenths, which becomes "1
    // 42 7". Under a minute, 45 300 ms gives "45 3".
    val tenths = (Math.round(ms / 100.0)).toLong()
    val m = tenths / 600; val s = tenths % 600 / 10; val d = tenths % 10
    return (if (m > 0) "$m " + "%02d".format(s) else "$s") + " $d"
  }
}
