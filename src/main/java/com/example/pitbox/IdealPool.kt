package com.example.pitbox

/**
 * Quels tours entrent dans la comparaison : la sélection si elle est un vrai
 * choix, sinon tous les tours de clé inférieure à 1000.
 */
object IdealPool {
    /** La sélection est réellement un choix : au moins 2 entrées distinctes
     *  présentes dans [all]. */
    fun chosen(all: Set<Int>, sel: List<Int>): Boolean =
        sel.filter { it in all }.distinct().size >= 2

    /** Clés du pool : le choix s'il est valide, sinon toutes les clés
     *  inférieures à 1000, triées. */
    fun keys(all: Set<Int>, sel: List<Int>): List<Int> =
        if (chosen(all, sel)) sel.filter { it in all }.distinct()
        else all.filter { it < 1000 }.sorted()

    /**
     * Le pool résolu en tours ([keys] appliqué aux clés de [traces]) ; les
     * clés sans tour sont ignorées.
     */
    fun of(traces: Map<Int, LapTrace>, sel: List<Int>): List<LapTrace> =
        keys(traces.keys, sel).mapNotNull { traces[it] }
}
