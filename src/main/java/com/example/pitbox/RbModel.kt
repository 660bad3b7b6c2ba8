package com.example.pitbox

/**
 * Modèle de boîtier RaceBox, déduit de son nom BLE.
 * [memory] indique un modèle doté d'une mémoire.
 */
enum class RbModel(val label: String, val memory: Boolean) {
    MINI("RaceBox Mini", false),
    MINI_S("RaceBox Mini S", true),
    MICRO("RaceBox Micro", true),
    OTHER("RaceBox", false);

    companion object {
        fun of(name: String?): RbModel {
            // A null name becomes empty and yields OTHER.
            val n = name.orEmpty().trim().lowercase()
            return when {
                n.startsWith("racebox micro") -> MICRO
                // « Mini S » avant « Mini », qui en est un préfixe.
                Regex("^racebox mini s(\\b|\\s|$)").containsMatchIn(n) -> MINI_S
                n.startsWith("racebox mini") -> MINI
                else -> OTHER
            }
        }
    }
}
