package ch.quavivia.nassync

/**
 * Version und Format des NAS-Backup-Bereichs.
 */
object NasSync {
    const val VERSION = "1.0.5"
    /**
     * Integer format tag, independent of the VERSION string.
     */
    const val FORMAT = 1
}
