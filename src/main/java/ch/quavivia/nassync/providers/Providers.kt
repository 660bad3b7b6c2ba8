package ch.quavivia.nassync.providers

import ch.quavivia.nassync.net.NasResult

/**
 * Provider ↔ WebDAV URL translation.
 * Parsing is LENIENT, building is STRICT.
 */
object Providers {
    /** Pause after a Koofr auth refusal or 429. */
    const val PAUSE_MS: Long = 65 * 60 * 1000L // 3_900_000

    /** Koofr WebDAV endpoint. */
    const val KOOFR_URL = "https://app.koofr.net/dav/Koofr"

    /** Canonical built URL of a kDrive container. */
    private val kdriveRx = Regex("""^https://(\d{1,12})\.connect\.kdrive\.infomaniak\.com/?.*$""", RegexOption.IGNORE_CASE)

    /** The kDrive container id: the value read after "/drive/" or from a connect URL, or null if not recognized (an empty input is returned as is). */
    fun kdriveId(input: String): String? {
        val t = input.trim()
        if (t.matches("".toRegex())) return t
        val inDrive = Regex("""/drive/(\d{1,12})(?:[/?#]|$)""").find(t)
        if (inDrive != null) return inDrive.groupValues[1]
        val inUrl = Regex("""^https?://(\d{1,12})\.connect\.kdrive\.infomaniak\.com""", RegexOption.IGNORE_CASE).find(t)
        if (inUrl != null) return inUrl.groupValues[1]
        return null
    }

    /**
     * CALCULATE the final URL: "KDRIVE" → id reading; "KOOFR" → single value; "OTHER" → normalization
     * IS VALIDATION (returns "" if it is not an acceptable HTTPS URL).
     */
    fun url(provider: Provider, kdrive: String, other: String): String = when (provider) {
        Provider.KDRIVE -> kdriveId(kdrive)?.let { "https://$it.connect.kdrive.infomaniak.com" }.orEmpty()
        Provider.KOOFR -> KOOFR_URL
        Provider.OTHER -> {
            var u = other.trim().trimEnd()
            if (u.isNotEmpty() && !u.startsWith("https://", true))
                u = if (u.startsWith("http://", true)) "" else "https://$u"
            if (u.isEmpty() || !Regex("""^https://[^/\s:]+(:\d{1,5})?(/\S*)?$""", RegexOption.IGNORE_CASE).matches(u)) ""
            else u
        }
    }

    /** DISSOCIATE a saved URL. Unrecognized → OTHER pre-filled with the URL. Never dropped. */
    fun parse(url: String): Triple<Provider, String, String> {
        val u = url.trim().trimEnd()
        if (u.equals(KOOFR_URL, true) || u.contains("app.koofr.net/dav", true))
            return Triple(Provider.KOOFR, "", "")
        kdriveRx.matchEntire(u)?.let { return Triple(Provider.KDRIVE, it.groupValues[1], "") }
        return Triple(Provider.OTHER, "", u)
    }

    /** Whether to skip the probe before GET: Koofr and kDrive. */
    fun skipProbe(p: Provider): Boolean = p == Provider.KOOFR || p == Provider.KDRIVE

    /** Whether to pause: on an auth refusal or an HTTP 429. */
    fun shouldPause(r: NasResult): Boolean = r is NasResult.AuthRefused || (r is NasResult.Failed && r.code == 429)
}
