package ch.quavivia.nassync.status

/**
 * The home-screen state. [key] is the stable lower-case form that gets stored.
 */
enum class Health {
    /** No NAS configured yet. */
    NOT_CONFIGURED,
    /** The last check succeeded. */
    OK,
    /** The last check succeeded, but only partly. */
    PARTIAL,
    /** Waiting for the right network. */
    WAITING,
    /** The server could not be reached, or failed in a way worth retrying later. */
    OUT_OF_REACH,
    /** A problem that needs action. */
    ERROR;

    /**
     * Stored as this key, so renaming an entry makes older stored values fall back to
     * NOT_CONFIGURED in of().
     */
    val key: String get() = name.lowercase()

    companion object {
        /** Unknown or missing keys fall back to [NOT_CONFIGURED]. */
        fun of(k: String?) = entries.firstOrNull { it.key == k } ?: NOT_CONFIGURED
    }
}
