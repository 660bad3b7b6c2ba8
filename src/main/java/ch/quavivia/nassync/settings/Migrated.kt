package ch.quavivia.nassync.settings

/**
 * What taking over old settings yields: the settings, the device name, the passwords
 * for the Keystore (NAS, then per service id) and the report. [insecure]: something
 * could not be taken over as it was.
 */
data class Migrated(
    val settings: Settings,
    val deviceName: String,
    val nasPass: String,
    val servicePasses: Map<String, String>,
    val report: List<String>,
    val insecure: Boolean,
)
