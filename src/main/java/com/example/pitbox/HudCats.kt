package com.example.pitbox

/**
 * Catégories d'affichage du HUD. Chaque élément du thème (clé stable) appartient à une
 * ou plusieurs catégories, pour pouvoir filtrer le rendu (un élément n'est dessiné que
 * s'il couvre au moins une catégorie affichée). Un élément multi-source (map, speed…)
 * porte les catégories de toutes ses sources : il s'éteint seulement si aucune n'est cochée.
 */
object HudCats {
    /**
     * The result of of() follows this order, because toSet keeps insertion order.
     */
    val ALL = listOf("fixed", "chrono", "meas", "racebox", "obd")

    /**
     * An id may sit in several sets. Every entry of ALL must be a key here, or getValue throws in
     * of().
     */
    private val MAP = mapOf(
        "fixed" to setOf("topbar", "logo", "tips", "pip", "mkcount", "mkname",
            "p_bandeau", "p_logo", "p_conseil"),
        "chrono" to setOf("lap", "delta", "sectors", "timing", "countdown", "map",
            "k_tours", "k_ecart", "k_rebours", "k_secteurs", "k_chronos", "p_trace"),
        "meas" to setOf("speed", "speedring", "gmeter", "gnum", "gcross", "gcross3d", "gvert",
            "rpm", "tacho", "tachobar", "throttle", "coolant", "oil", "shift", "shiftf1", "hr",
            "c_rpm", "c_speed", "c_gaz", "c_eau", "c_huile", "c_adm", "g2",
            "p_cardio", "p_gvert", "b_barres", "x_diag", "x_courbes"),
        // Mesureurs alimentés par le RaceBox : vitesse, g-mètre et leurs dérivés.
        "racebox" to setOf("speed", "speedring", "gmeter", "gnum", "gcross", "gcross3d", "gvert",
            "map", "c_speed", "g2", "p_gvert", "p_trace"),
        "obd" to setOf("rpm", "tacho", "tachobar", "throttle", "coolant", "oil",
            "shift", "shiftf1", "c_rpm", "c_gaz", "c_eau", "c_huile", "c_adm", "b_barres")
    )

    /** Catégories dont relève un élément. Vide = entièrement décoratif. */
    fun of(id: String): Set<String> = ALL.filter { id in MAP.getValue(it) }.toSet()

    /** L'élément s'affiche-t-il dans ce jeu de catégories cochées ? */
    fun shows(id: String, chosen: Set<String>): Boolean = of(id).any { it in chosen }

    /**
     * Any category other than the four named ones gets the OBD label.
     */
    fun label(c: String): Int = when (c) {
        "chrono" -> R.string.hudc_chrono
        "meas" -> R.string.hudc_meas
        "fixed" -> R.string.hudc_fixed
        "racebox" -> R.string.hudc_rb
        else -> R.string.hudc_obd
    }
}
