package ch.quavivia.nassync.policy

/** Power preferences as seen when deciding whether a run may start (or keep going). */
data class PowerOptions(
    val notWhenLow: Boolean = true,
    val chargingOnly: Boolean = false,
)
