package com.example.pitbox

/**
 * Seuils du mode "panoramique" (écrans larges), calculés à partir de la largeur
 * de fenêtre en dp.
 */
internal object Wide {
    /** Largeur mini, en dp, à partir de laquelle l'écran est considéré comme large. */
    const val MIN_DP = 600

    /** Largeur maxi du panneau liste en mode panoramique, en dp. */
    const val LIST_MAX_DP = 900

    fun isWide(widthDp: Int) = widthDp >= MIN_DP
    /**
     * Landscape needs a wide window that is also strictly wider than tall; 700×700 is wide but not
     * landscape.
     */
    fun isLandscape(widthDp: Int, heightDp: Int) =
        isWide(widthDp) && widthDp > heightDp

    /** Hauteur d'un panneau : hauteur d'écran moins 150dp, jamais sous 360dp. */
    fun paneHeight(heightDp: Int) = (heightDp - 150).coerceAtLeast(360)
}
