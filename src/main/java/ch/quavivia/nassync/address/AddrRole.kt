package ch.quavivia.nassync.address

/**
 * Rôle d'une adresse NAS. [key] donne la clé persistée ; [of] relit une clé
 * et retombe sur [HOME] pour toute valeur inconnue.
 */
enum class AddrRole {
    HOME, VPN, OUTSIDE;

    val key: String get() = when (this) {
        HOME -> "home"
        VPN -> ""
        OUTSIDE -> "exterieur"
    }

    companion object {
        fun of(k: String?): AddrRole = when (k) {
            "vpn" -> VPN
            "exterieur", "outside" -> OUTSIDE
            else -> HOME
        }
    }
}
