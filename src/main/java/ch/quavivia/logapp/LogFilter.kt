package ch.quavivia.logapp

/**
 * Nettoyage des informations personnelles avant tout écrit : les secrets
 * connus sont fournis par l'appelant ; en-têtes d'autorisation, paires
 * mot-clé/valeur, paramètres d'URL à jeton, hôtes d'URL et adresses IP
 * sont masqués par motif.
 */
class LogFilter(secretTerms: Collection<String> = emptyList()) {

    // Plus long d'abord, pour ne pas laisser un secret court percer dans un long.
    private val terms: List<String> = secretTerms
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .sortedByDescending { it.length }

    /** Texte nettoyé, prêt à être écrit. */
    fun clean(text: String): String {
        var out = text
        // Plain, case-sensitive replacement, done before the patterns alter the text around a
        // secret.
        for (term in terms) out = out.replace(term, MASK)
        // Each pattern keeps its first group (header scheme, key name, parameter) and masks only
        // the value.
        out = AUTH_HEADER.replace(out) { m -> m.groupValues[1] + MASK }
        out = KEY_VALUE.replace(out) { m -> m.groupValues[1] + MASK }
        out = QUERY_SECRET.replace(out) { m -> m.groupValues[1] + MASK }
        out = URL_HOST.replace(out) { m ->
            val scheme = m.groupValues[1]
            val userInfo = if (m.groupValues[2].isNotEmpty()) MASK + "@" else ""
            "$scheme://$userInfo$MASK"
        }
        out = IPV4.replace(out) { "$MASK.$MASK.$MASK.$MASK" }
        out = IPV6.replace(out, "$MASK:$MASK")
        return out
    }

    /** Une exception, en un écrit sûr : nom de classe et message nettoyé, tronqué. */
    fun exception(t: Throwable): String {
        val message = clean(t.message.orEmpty())
        // Cleaned before cutting, so a secret that crosses position 200 is still matched whole.
        val text = if (message.length > MAX_EXCEPTION) {
            message.substring(0, MAX_EXCEPTION) + "…"
        } else {
            message
        }
        // Anonymous classes have an empty simple name.
        val name = t.javaClass.simpleName.ifEmpty { "Exception" }
        return if (text.isEmpty()) name else "$name : $text"
    }

    companion object {
        const val MASK = "•••"
        const val MAX_EXCEPTION = 200

        // Auth : Authorization: Basic xyz / Bearer xyz ; le schéma est conservé.
        private val AUTH_HEADER = Regex(
            """(?i)(authorization\s*[:=]\s*(?:basic\s+|bearer\s+)?)[^\s,;"']+"""
        )
        // mot-clé=valeur et mot-clé:valeur (JSON, formulaires, réglages).
        private val KEY_VALUE = Regex(
            """(?i)("?(?:password|passwd|pwd|secret|token|apikey|api_key|access_token)"?\s*[:=]\s*)("[^"]*"|'[^']*'|[^\s,;&]+)"""
        )
        // Paramètres d'URL à jeton.
        private val QUERY_SECRET = Regex(
            """(?i)([?&;](?:key|apikey|api_key|token|secret|password|passwd|pwd|hash|auth|sig|signature|access_token)=)[^&\s"'#]*"""
        )
        // Hôte d'une adresse de serveur ; userinfo masqué lui aussi.
        private val URL_HOST = Regex(
            """(?i)\b(https?|ftp|sftp|webdav|dav|smb)://([^/\s:?#@]+(?::[^/\s?#@]*)?@)?(\[[0-9a-fA-F:.]+\]|[^/\s:?#@]+)"""
        )
        // Adresses IPv4 et IPv6 en clair, entièrement masquées.
        private val IPV4 = Regex("""(?<![\d.])(?:(?:25[0-5]|2[0-4]\d|1?\d?\d)\.){3}(?:25[0-5]|2[0-4]\d|1?\d?\d)(?![\d.])""")
        private val IPV6 = Regex("""(?<![0-9a-fA-F:])(?:(?:[0-9a-fA-F]{1,4}:){5,7}[0-9a-fA-F]{1,4}|(?:[0-9a-fA-F]{1,4}:){1,6}:(?:[0-9a-fA-F]{1,4})?|::(?:[0-9a-fA-F]{1,4}:){0,5}[0-9a-fA-F]{1,4})(?![0-9a-fA-F:])""")
    }
}
