package com.example.pitbox

// Instantané d'UNE session pour le HUD — voies + tracés + méta. driver/car, marks, lapTimes et session restent
// modifiables après construction.
class HudSession(
    val t: Telemetry,
    val traces: Map<Int, LapTrace>,
    val ref: LapTrace?,
    val sessBest: FloatArray?,
    val dayBest: FloatArray?,
    val obd: Map<String, Pair<LongArray, FloatArray>>,
    val startedAt: Long,
    val best: Long?, val hrAvg: Int?, val hrMax: Int?,
    val gs: VideoOverlay.GScale,
    val hrT: LongArray = longArrayOf(), val hrV: FloatArray = floatArrayOf(),     // FC (instants / valeurs)
    var driver: String = "", var car: String = "",
    val gv: FloatArray = floatArrayOf(),
    val gears: FloatArray? = null,
    val rpmMax: Float = 8000f, val redline: Float = 6800f,        // échelle du compte-tours
    val gearT: LongArray = longArrayOf(),
    val gearV: FloatArray = floatArrayOf(),
    val track: String = "",                                       // piste
    val vmax: Float = 0f) {                                       // vitesse max
    /**
     * Set after construction, like marks and lapTimes; stays 0 if never assigned.
     */
    var session: Int = 0
    var marks: List<Pair<Long,String>> = emptyList()
    /**
     * Exposed as a read-only List, so updates mean assigning a new list.
     */
    var lapTimes: List<Pair<Int,Long>> = emptyList()
    // Référence précédant `lap`, cherchée dans les tracés.
    fun refBefore(lap: Int): LapTrace? = HudData.refBeforeOf(traces, lap)
}
