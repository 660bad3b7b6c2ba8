/*
 * Turns a NasResult into a Problem and a Health state. healthOf calls problemOf, so any failure
 * that problemOf maps to NONE counts as retryable rather than an error.
 */
package ch.quavivia.nassync.status

import ch.quavivia.nassync.net.NasResult

/** The pure decision logic. */
object HealthRules {

    fun problemOf(r: NasResult): Problem = when (r) {
        NasResult.Ok -> Problem.NONE
        is NasResult.AuthRefused -> Problem.AUTH
        is NasResult.CertUnknown -> if (r.changed) Problem.CERT_CHANGED else Problem.CERT
        is NasResult.Unreachable -> Problem.NONE
        is NasResult.Failed -> when (r.code) {
            -2 -> Problem.HTTP_REFUSED
            -3 -> Problem.UPDATE
            -4 -> Problem.FORMAT
            -5 -> Problem.LAYOUT
            -6 -> Problem.NONE
            -7 -> Problem.NAME_TAKEN
            // These codes sit before the 500..599 range, so 501 gives NOT_WEBDAV rather than NONE.
            405, 501 -> Problem.NOT_WEBDAV
            507 -> Problem.FULL
            429, 423 -> Problem.NONE // server glitch / throttling, retry next time
            in 500..599 -> Problem.NONE
            else -> Problem.OTHER
        }
    }

    /**
     * The order of the branches matters. Ok wins over all flags. Next, outOfReach overrides the
     * result, so AuthRefused with outOfReach true gives WAITING or OUT_OF_REACH, not ERROR.
     */
    fun healthOf(r: NasResult, waiting: Boolean, partial: Boolean = false, outOfReach: Boolean = false): Health = when {
        r == NasResult.Ok -> if (partial) Health.PARTIAL else Health.OK
        outOfReach || r is NasResult.Unreachable -> if (waiting) Health.WAITING else Health.OUT_OF_REACH
        // Failures without a specific problem are worth retrying, not an error.
        problemOf(r) == Problem.NONE -> if (waiting) Health.WAITING else Health.OUT_OF_REACH
        else -> Health.ERROR
    }
}
