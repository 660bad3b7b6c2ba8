package ch.quavivia.nassync.policy

/** Raw network facts, gathered once. */
data class NetFacts(
    val connected: Boolean,
    val wifi: Boolean = false,
    val cellular: Boolean = false,
    val vpn: Boolean = false,
    val ethernet: Boolean = false,
) {
    /**
     * A short "kind of network" label (wifi, mobile, vpn, eth joined with "+", "other" when none
     * of those, "none" when offline).
     */
    val signature: String
        get() = when {
            // Offline always reads "none", whatever the flags; connected with no known transport
            // reads "other", e.g. wifi plus vpn reads "wifi+vpn".
            !connected -> "none"
            else -> listOfNotNull(
                if (wifi) "wifi" else null,
                if (cellular) "mobile" else null,
                if (vpn) "vpn" else null,
                if (ethernet) "eth" else null,
            ).joinToString("+").ifEmpty { "other" }
        }
}
