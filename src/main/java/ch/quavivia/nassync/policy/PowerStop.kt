package ch.quavivia.nassync.policy

/** Why power conditions hold back or stop a run. */
enum class PowerStop { NOT_PLUGGED, BATTERY_LOW, BATTERY, HOT, THERMAL, HEAVY_POWER, HEAVY_HOT }
