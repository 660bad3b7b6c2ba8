package ch.quavivia.nassync.settings

/**
 * Ce que la reprise d'un ancien réglage rend : les réglages, le nom de l'appareil,
 * les mots de passe à ranger dans le Keystore (NAS, puis par service) et le compte-rendu.
 * [insecure] : quelque chose n'a pas pu être repris tel quel.
 */
data class Migrated(
    val settings: Settings,
    val deviceName: String,
    val nasPass: String,
    val servicePasses: Map<String, String>,
    val report: List<String>,
    val insecure: Boolean,
)
