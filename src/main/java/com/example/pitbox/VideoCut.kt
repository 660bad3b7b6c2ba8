package com.example.pitbox

// Coupe du "Meilleur tour" : recadre les rushes autour du chrono retenu.
// Marge de 3,99 s avant et 3,5 s après le tour.
object VideoCut {
    // Marge avant le début du tour.
    const val BEFORE_MS = 3_990L
    const val AFTER_END_MS = 3_500L // marge après fin du tour (garde de coupure)

    /** Fenêtre de découpe relative au 1er tour filmé. null si aucun tour détecté. */
    fun lapWindow(hs: HudSession, startMs: Long, margin: Long = AFTER_END_MS): Pair<Long, Long>? {
        val r = hs.ref ?: return null
        val a = hs.t.t[r.first] - startMs
        // The end index is clamped to the last index of hs.t so it never runs past it.
        val b = hs.t.t[(r.first + r.size - 1).coerceAtMost(hs.t.size - 1)] - startMs
        return window(a, b, margin, BEFORE_MS)
    }
    /** Pur, testable : [début, fin] de coupe autour d'un chrono [lapStartV, lapEndV] en ms.
     *  Début toujours ≥ 0 ; null si la fin n'est pas positive.
     *  Le début recule de [before] (par défaut [margin]). */
    fun window(lapStartV: Long, lapEndV: Long, margin: Long, before: Long = margin): Pair<Long, Long>? {
        if (lapEndV <= 0) return null
        // Only the start is clamped. The end may run past the source length.
        return (lapStartV - before).coerceAtLeast(0L) to (lapEndV + margin)
    }
    // Bande lue pour le ralenti : [start, start+len[ dans le rush, ms
    // source. null si illisible, début négatif ou longueur hors de [0,5 ; 60] s.
    fun slowWindow(start: String, len: String): Pair<Long, Long>? {
        val s = start.replace(',', '.').toDoubleOrNull() ?: return null
        val l = len.replace(',', '.').toDoubleOrNull() ?: return null
        if (s < 0 || l < 0.5 || l > 60.0) return null
        // The end is computed from s + l. Inputs "1,5" and "2" give 1500 to 3500.
        return (s * 1000).toLong() to ((s + l) * 1000).toLong()
    }

    /** Dimensions du rendu vertical 9:16 : hauteur = max(w,h) de la source,
     *  largeur 9/16 de ça, arrondie à un nombre pair (encodeurs 420). */
    fun verticalSize(w: Int, h: Int): Pair<Int, Int> {
        val ho = maxOf(w, h)
        // Integer division, then evened. A 1920 side gives 1080, and a 1350 side gives 759, evened
        // to 758.
        return (ho * 9 / 16 / 2 * 2) to ho
    }

    /** Adaptation des items au rendu 9:16 : taille ×1,9 plafonnée à 0,9,
     *  x ramené pour que l'item tienne dans la largeur ; le reste inchangé. */
    fun vertical(items: List<HudItem>): List<HudItem> {
        return items.map {
            // Capping x at 1 − size keeps the right edge inside the frame. Size 0.3 becomes 0.57,
            // so x is at most 0.43.
            val size = (it.size * 1.9f).coerceAtMost(0.9f)
            it.copy(
                x = it.x.coerceAtMost(1f - size),
                size = size,
            )
        }
    }

}
