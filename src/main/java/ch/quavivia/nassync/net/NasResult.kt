package ch.quavivia.nassync.net

/** Result of one NAS probe. */
sealed class NasResult {
    data object Ok : NasResult()
    /** Host presented a certificate that isn't trusted. [changed] = something was
     *  already trusted for this address before. [url] = which address presented
     *  this cert. */
    data class CertUnknown(val fingerprint: String, val changed: Boolean,
                           val subject: String = "", val notAfter: Long = 0,
                           val spki: String = "", val issuer: String = "",
                           val url: String = "") : NasResult()
    data class AuthRefused(val code: Int) : NasResult()
    data class Unreachable(val detail: String) : NasResult()
    data class Failed(val detail: String, val code: Int = 0) : NasResult()

    /**
     * A short tag per outcome kind. Details such as the fingerprint, detail or code are dropped,
     * so equal tags can come from different results.
     */
    val key: String get() = when (this) {
        Ok -> "ok"; is Unreachable -> "unreachable"; is AuthRefused -> "auth"
        is CertUnknown -> "cert"; is Failed -> "failed"
    }
}
