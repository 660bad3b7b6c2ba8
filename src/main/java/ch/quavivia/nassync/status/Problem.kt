package ch.quavivia.nassync.status

/**
 * The specific fault behind the current state.
 */
enum class Problem {
    /**
     * Stored by name and read back with valueOf, so renaming an entry makes stored values fall
     * back to NONE.
     */
    NONE,
    AUTH,
    CERT,
    FULL,
    HTTP_REFUSED,
    NOT_WEBDAV,
    UPDATE,
    FORMAT,
    LAYOUT,
    CERT_CHANGED,
    NAME_TAKEN,
    OTHER,
}
