package ch.quavivia.nassync.ui

import ch.quavivia.nassync.net.NasResult

/** Outcome of a test: success flag and messages, plus an optional unknown
 * certificate, pins and folder. */
data class TestOutcome(
    val ok: Boolean,
    val messages: List<Msg>,
    val unknownCert: NasResult.CertUnknown? = null,
    val pins: Map<String, String> = emptyMap(),
    val adoptedBase: String? = null,
)
