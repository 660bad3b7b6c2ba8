package ch.quavivia.settingsearch

/** Le niveau d'un réglage : simple ou expert. */
enum class Level { SIMPLE, EXPERT }
