package ch.quavivia.nassync.providers

/**
 * The destination's provider profile.
 *
 * - [KDRIVE]: no probe before GET.
 * - [KOOFR]: no probe before GET; pause after an auth refusal or 429 (see [Providers.shouldPause]).
 * - [OTHER]: baseline.
 */
enum class Provider {
    KDRIVE,
    KOOFR,
    OTHER,
    ;

    /** Lowercase key of the provider. */
    val key: String get() = name.lowercase()

    companion object {
        fun of(k: String?): Provider = entries.firstOrNull { it.key == k?.lowercase() } ?: OTHER
    }
}
