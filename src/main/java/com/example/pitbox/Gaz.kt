package com.example.pitbox

/**
 * Calibrations appliquées EN AFFICHAGE sur la valeur brute du throttle/pedal.
 */
object Gaz {
    /** (nom du canal, valeur brute) d'après le pedal ou le throttle,
     *  pour appliquer la bonne calibration. Null si ni l'un ni l'autre. */
    fun pick(pedal: Double?, throttle: Double?): Pair<String, Double>? = when {
        // Pedal wins when both are present. The channel name then picks PedalCal or ThrottleCal.
        pedal != null -> "pedal" to pedal
        throttle != null -> "throttle" to throttle
        else -> null
    }

    /** Valeur brute du throttle/pedal affichée en mode LIVE, après calibration. */
    fun live(pedal: Double?, throttle: Double?, car: String?): Double? =
        pick(pedal, throttle)?.let { (ch, v) ->
            if (ch == "pedal") PedalCal.show(v, car) else ThrottleCal.show(v, car)
        }
}
