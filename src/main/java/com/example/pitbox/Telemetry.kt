package com.example.pitbox

/** Mesures d'une session, une colonne par grandeur. */
class Telemetry(
    val t: LongArray,
    val lat: DoubleArray,
    val lon: DoubleArray,
    val kmh: FloatArray,
    val gLong: FloatArray,
    val gLat: FloatArray,
    val lap: IntArray,
    // colonnes facultatives, vides par défaut
    val gVert: FloatArray = FloatArray(0),
    val alt: FloatArray = FloatArray(0),
    val part: IntArray = IntArray(0),
) {
    /**
     * The row count comes from t. Optional columns may be empty, so check their own size.
     */
    val size: Int get() = t.size
}
