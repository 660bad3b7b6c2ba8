package com.example.pitbox

/**
 * Résultat d'un diagnostic NAS.
 */
sealed class NasResult {
    /** Le NAS répond. */
    data object Ok : NasResult()

    /**
     * @param fingerprint empreinte du certificat non reconnu.
     * @param changed l'empreinte reçue diffère de celle épinglée.
     * @param subject identité déclarée du certificat.
     * @param notAfter fin de validité du certificat, 0 si inconnue.
     */
    data class CertUnknown(
        val fingerprint: String, val changed: Boolean,
        val subject: String = "", val notAfter: Long = 0L
    ) : NasResult()

    /** Le NAS répond mais l'identifiant est refusé ([code]). */
    data class AuthRefused(val code: Int) : NasResult()

    /** Adresse injoignable. */
    data class Unreachable(val detail: String) : NasResult()

    /** Autre échec (détail, code). */
    data class Failed(val detail: String, val code: Int = 0) : NasResult()

    /** Clé stable du résultat. */
    val key: String
        get() = when (this) {
            is Ok -> "ok"; is CertUnknown -> "cert"; is AuthRefused -> "auth"
            is Unreachable -> "unreachable"; is Failed -> "failed"
        }
}
