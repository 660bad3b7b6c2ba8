package com.example.pitbox

/**
 * Modeles de chrono GPS. Pour chaque modele, [Model.f] donne un niveau
 * (0, 1 ou 2) par fonction de [FEATURES] ; hz = frequence d'enregistrement
 * GPS du modele.
 */
object ChronoModels {

    /**
     * Each map in ALL lists every key of FEATURES, so a lookup by feature key finds a level for
     * every model shown.
     */
    class Model(
        val id: String,
        val name: String,
        val hz: Int,
        val f: Map<String, Int>
    )

    /**
     * The hz values range from 1 for the phone to 25. Ids must stay unique because TO_CONFIRM
     * refers to models only by id.
     */
    val ALL = listOf(
        Model("racebox", "RaceBox Mini S / Micro", 25,
            mapOf("live" to 2, "import" to 2, "laps" to 2, "g" to 2, "gvert" to 2, "memory" to 2)),
        Model("raceboxmini", "RaceBox Mini", 25,
            mapOf("live" to 2, "import" to 2, "laps" to 2, "g" to 2, "gvert" to 2, "memory" to 0)),
        Model("alfano", "Alfano ADS GPS-i", 10,
            mapOf("live" to 0, "import" to 2, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("alfano7", "Alfano 7", 25,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("legend", "Alfano Legend", 25,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("alfano6", "Alfano 6", 10,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("adsgps", "Alfano ADS GPS", 10,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("vbo", "Racelogic VBOX (.vbo)", 20,
            mapOf("live" to 0, "import" to 2, "laps" to 1, "g" to 2, "gvert" to 0, "memory" to 2)),
        Model("phone", "GPS du téléphone", 1,
            mapOf("live" to 2, "import" to 0, "laps" to 2, "g" to 1, "gvert" to 0, "memory" to 0))
    )

    /** Identifiants des modeles dont les capacites restent a confirmer. */
    val TO_CONFIRM = setOf("alfano7", "legend", "alfano6", "adsgps")

    /** Cles des fonctions evaluees dans [Model.f]. */
    val FEATURES = listOf("live", "import", "laps", "g", "gvert", "memory")
}
