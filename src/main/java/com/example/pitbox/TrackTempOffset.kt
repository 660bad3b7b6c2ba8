package com.example.pitbox

/**
 * Recale l'écart de température du circuit à partir de la série modèle. On ne
 * réapprend que si la clé (id du trackday + nombre de relevés) a changé.
 */
fun learnCircuitTempOffset(
    h: List<TrackTempModel.Hour>?,
    day: TrackDay,
    learned: Double?
) {
    val model = h ?: return
    val off = TrackTempModel.usableOffset(model, day.trackTemps) ?: return
    val key = "${day.id}:${day.trackTemps.size}"
    // A trackday already learned with this reading count is not relearned, and a new reading
    // changes the key. Without a circuit id nothing is stored.
    if (day.circuitId.isEmpty() || Prefs.circuitTempLearnedKey(day.circuitId) == key) return
    Prefs.setCircuitTempOffset(day.circuitId,
        TrackTempModel.learn(learned, off), key)
    RunLog.i("piste", "Écart de température appris pour le circuit : %.1f °C".format(
        Prefs.circuitTempOffset(day.circuitId)))
}
