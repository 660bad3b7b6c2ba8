package ch.quavivia.nassync.policy

/** Raw battery & temperature facts, gathered once. */
data class PowerFacts(
    val percent: Int,
    val plugged: Boolean,
    val tempC: Double,
    val thermalSevere: Boolean,
)
