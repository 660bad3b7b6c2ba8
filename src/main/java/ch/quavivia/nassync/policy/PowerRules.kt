package ch.quavivia.nassync.policy

/** Decides whether a transfer may start and keep going, and how long to wait before resuming one. */
object PowerRules {
    const val HOT_STOP_C = 43.0
    const val HOT_HEAVY_C = 40.0
    const val RESUME_MIN = 15
    const val HEAVY_RESUME_MIN = 30

    /** Before starting: null = may start. */
    fun beforeStart(p: PowerFacts, o: PowerOptions): PowerStop? = when {
        // Checked first, so an unplugged device reports NOT_PLUGGED even when its battery is also
        // low.
        o.chargingOnly && !p.plugged -> PowerStop.NOT_PLUGGED
        o.notWhenLow && !p.plugged && p.percent <= 25 -> PowerStop.BATTERY_LOW
        else -> null
    }

    /**
     * While running: null = keep going. The battery floor is 25% when [PowerOptions.notWhenLow]
     * is set, 15% otherwise. [heavy] work is held to a higher bar than routine work.
     */
    fun during(p: PowerFacts, o: PowerOptions, heavy: Boolean = false): PowerStop? = when {
        // Order decides the reported reason: unplugged at 20% with notWhenLow and 44 °C reports
        // BATTERY, not HOT.
        !p.plugged && p.percent <= if (o.notWhenLow) 25 else 15 -> PowerStop.BATTERY
        p.tempC >= HOT_STOP_C -> PowerStop.HOT
        p.thermalSevere -> PowerStop.THERMAL
        heavy && !p.plugged && p.percent < 50 -> PowerStop.HEAVY_POWER
        heavy && p.tempC >= HOT_HEAVY_C -> PowerStop.HEAVY_HOT
        else -> null
    }
}
