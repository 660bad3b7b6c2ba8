package com.example.pitbox

/** État affiché de la synchronisation :
 *  - NEVER : aucune lecture réussie
 *  - OK    : dernière lecture réussie
 *  - FAIL  : autre échec
 *  - AUTH  : clé refusée
 *  - PAUSE : en pause jusqu'à pauseUntil */
object CloudStatus {
    const val NEVER = 0
    const val OK = 1
    const val FAIL = 2
    const val AUTH = 3
    const val PAUSE = 4

    /** La pause l'emporte sur tout ; un résultat vide retombe sur okAt. */
    fun kind(result: String, okAt: Long, pauseUntil: Long, now: Long): Int = when {
        // Checked first, so a pause hides auth and failure results.
        now < pauseUntil -> PAUSE
        result == "auth" -> AUTH
        result == "ok" -> OK
        // No recorded result: OK after any past success, else NEVER.
        result.isEmpty() -> if (okAt > 0) OK else NEVER
        else -> FAIL
    }
}
