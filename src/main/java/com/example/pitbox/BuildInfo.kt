package com.example.pitbox

/**
 * Identifiant de version du build : la date lisible (fuseau explicite) et un
 * numéro de lot.
 */
object BuildInfo {
    /**
     * Both are compile-time string constants, inlined wherever they are read.
     */
    const val LOT = "440"
    const val BUILT = "29.11.2026 07:34 +01:00"
}
