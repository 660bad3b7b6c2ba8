package com.example.pitbox

/**
 * Optional readings default to null, so a caller passes only the values it has.
 */
class HudFrame(
    val kmh: Int, val lap: Int, val lapMs: Long, val gLong: Float, val gLat: Float,
    val i: Int, val delta: Float?, val sectors: List<Pair<Float?, Int>>, val rpm: Float?,
    val throttle: Float?, val coolant: Float?, val bpm: Int? = null, val gVert: Float? = null,
    val gear: Int? = null,           // marcha atual, se conhecida
    val toNext: Long? = null,
    val lastLap: Long? = null,       // tempo da última volta concluída
    val oil: Float? = null,          // temperatura do óleo
    val track: Pair<DoubleArray, DoubleArray>? = null, // contorno da pista para o mapa
    val pos: Pair<Double, Double>? = null,             // posição atual do carro no mapa
    val ghost: Pair<Double, Double>? = null            // posição do fantasma
) {
    // valores secundários, definidos depois da construção
    var volt: Float? = null; var intake: Float? = null; var nm: Float? = null; var ch: Float? = null
    /**
     * These are set after construction; telMs stays -1 until then.
     */
    var telMs: Long = -1L; var pwrEst: Boolean = false; var extra: Map<String, Float> = emptyMap()
    // melhor volta até agora
    var bestSoFar: Long? = null
}
