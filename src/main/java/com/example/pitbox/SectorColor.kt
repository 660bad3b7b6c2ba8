package com.example.pitbox

/**
 * Classe de couleur d'un temps de secteur, comme en course, avec les valeurs de
 * Chronos.sectorFill : 0 gris (pas de temps ou rien à comparer), 1 jaune (plus lent),
 * 2 vert (meilleur de la session), 3 violet (meilleur de référence).
 */
object SectorColor {
    const val NONE = 0; const val YELLOW = 1; const val GREEN = 2; const val PURPLE = 3

    /** [cur] the sector time, [sessBest] the session best, [ref] the reference best (day). */
    fun of(cur: Float?, sessBest: Float?, ref: Float?): Int = when {
        cur == null || (sessBest == null && ref == null) -> NONE
        ref != null && cur <= ref -> PURPLE
        sessBest != null && cur <= sessBest -> GREEN
        else -> YELLOW
    }

    /** Couleur ARGB de la classe [cls], la même que sur les tuiles Chronos. */
    fun rgb(cls: Int): Int = when (cls) {
        YELLOW -> 0xFFF5C518.toInt()
        GREEN -> 0xFF5BD98A.toInt()
        PURPLE -> 0xFFC084FC.toInt()
        else -> 0xFF5C6570.toInt()
    }
}
