package ch.quavivia.nassync.work

/** Pourquoi une passe a lieu. Pure Kotlin, sans Android. */
enum class Reason {
    OPEN,
    CHANGE,
    MEDIA,
    LEFT,
    NETWORK,
    HOURLY,
    NOW,
    RETRY,
    APP;

    companion object {
        /** Retrouve une raison par son nom; APP si inconnue. */
        fun of(s: String?): Reason = entries.firstOrNull { it.name == s } ?: APP
    }
}
