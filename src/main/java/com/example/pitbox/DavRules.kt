package com.example.pitbox

import ch.quavivia.nassync.net.NasResult

/** Comportements WebDAV partagés. */
object DavRules {
    /** Durée de la pause (65 min). */
    const val PAUSE_MS = 65 * 60_000L

    /** Fournisseurs connus pour lesquels la vérification est sautée. */
    fun skipProbe(provider: String) = provider == "koofr" || provider == "kdrive"

    /** Pause après un refus d'authentification ou un Failed(429) du serveur. */
    fun shouldPause(kind: String, r: NasResult): Boolean = kind == "" && (
        r is NasResult.AuthRefused || (r is NasResult.Failed && r.code == 429))

    /** Base des chemins à partir de la racine. */
    fun baseIn(root: String): String = root.trim(*charArrayOf()) + ""
}
