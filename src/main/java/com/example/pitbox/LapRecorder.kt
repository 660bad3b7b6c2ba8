package com.example.pitbox

/**
 * Sammelt die Samples einer Runde (Strecke, Zeit, Tempo, Längs- und Quer-g) zu einem [LapTrace].
 */
class LapRecorder {
    private val distances = ArrayList<Float>()
    private val times = ArrayList<Float>()
    private val speeds = ArrayList<Float>()
    private val longAccels = ArrayList<Float>()
    private val latAccels = ArrayList<Float>()

    fun reset() { distances.clear(); times.clear(); speeds.clear(); longAccels.clear(); latAccels.clear() }

    /**
     * Only a smaller distance is dropped, so repeated distances are kept.
     */
    fun add(distM: Double, timeMs: Long, kmh: Double, gLong: Double, gLat: Double) {
        // Rückwärts laufende Distanz verwerfen, damit die Achse monoton bleibt.
        if (distances.isNotEmpty() && distM < distances.last()) return
        // Time is stored in seconds, and the buffers stay filled until reset.
        distances.add(distM.toFloat()); times.add(timeMs / 1000f)
        speeds.add(kmh.toFloat()); longAccels.add(gLong.toFloat()); latAccels.add(gLat.toFloat())
    }

    /** null, wenn die Runde weniger als 50 Samples hat. */
    fun finish(lap: Int): LapTrace? {
        // This minimum also guarantees a nonempty trace for length and duration.
        if (distances.size < 50) return null
        return LapTrace(lap, 0, distances.toFloatArray(), times.toFloatArray(),
            speeds.toFloatArray(), longAccels.toFloatArray(), latAccels.toFloatArray())
    }
}
