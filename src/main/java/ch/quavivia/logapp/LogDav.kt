/*
 * Checks and builds WebDAV depot addresses, then writes log pieces to a depot through an injected
 * DavTransport. normalizeUrl does the final address check for completeUrl and defaultUrl. putPiece
 * first tries a PUT; on 404 or 409 it sends a request for the logs folder and then for each rel
 * folder, and retries the PUT once. Any failure comes back as a Result, which kindOf turns into a
 * message category and journalLine into a journal entry. Network exceptions become code 0 inside
 * the private send, so callers never catch them.
 */
package ch.quavivia.logapp

/**
 * Reglages WebDAV du DEPOT (l'interface de destination).
 */
object LogDav {

    /** Nom du produit serveur tire d'un en-tete (lettres, chiffres, '-', '_', '.'), 24 caracteres au plus. */
    fun serverProduct(header: String?): String =
        (header ?: "").trim().takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }.take(24)

    /** Les `n` derniers segments de l'URL apres les trois premiers, joints par "/". */
    fun tailOf(url: String, n: Int): String =
        url.trim().trimEnd(*charArrayOf()).split(*charArrayOf()).drop(3).takeLast(n).joinToString("/")

    /** Noms reserves : refuses comme segment du chemin. */
    private val RESERVED = setOf("_journaux", "_trash", "_system", "_shared", "_thumbs", "_reduced", "_rules")

    /** Valide l'adresse du depot : la renvoie si elle est acceptable, sinon "". */
    fun normalizeUrl(input: String?): String {
        val t = (input ?: "").trim().trimEnd(*charArrayOf())
        if (t.isEmpty()) return ""
        // Control characters, space (0x20 is below 0x21), DEL, backslash, and query or fragment
        // markers are rejected before parsing.
        if (t.any { it.code < 0x21 || it.code == 127 || it == '\\' || it == '?' || it == '#' }) return ""
        val uri = try { java.net.URI(t) } catch (e: Exception) { return "" }
        val scheme = (uri.scheme ?: "").lowercase()
        if (scheme != "http" && scheme != "https") return ""
        // An address with user info, such as user@host, is refused, and so is one with no host.
        if (uri.host.isNullOrEmpty() || uri.userInfo != null) return ""
        val segs = (uri.rawPath ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }
        if (segs.isEmpty()) return ""
        for (s in segs) {
            val seg = s.lowercase()
            if (seg == ".." || seg == ".") return ""
            if (seg.contains("") || seg.contains("") || seg.contains("")) return ""
            // The segment is lowercased before this test, so "_Trash" is refused as well as
            // "_trash".
            if (seg in RESERVED) return ""
        }
        // The trimmed input is returned as typed, not the URI's parsed form.
        return t
    }

    /** Complete un chemin absolu ("/DepotLog") avec l'origine de `base`, puis valide l'adresse. */
    fun completeUrl(typed: String?, base: String?): String {
        val t = (typed ?: "").trim()
        // Only a single leading slash is completed; "//host/x" goes to normalizeUrl unchanged.
        if (t.startsWith("/") && !t.startsWith("//")) {
            val u = try { java.net.URI((base ?: "").trim()) } catch (e: Exception) { return "" }
            val sc = (u.scheme ?: return "").lowercase()
            val host = u.host ?: return ""
            val portPart = if (u.port >= 0) ":${u.port}" else ""
            return normalizeUrl("$sc://$host$portPart$t")
        }
        return normalizeUrl(t)
    }

    /**
     * Code 0 is the value send produces when the transport throws.
     */
    fun unreachable(code: Int): Boolean = code == 0

    fun defaultUrl(base: String?): String {
        val b = (base ?: "").trim().trimEnd(*charArrayOf())
        if (b.isEmpty() || '?' in b || '#' in b) return ""
        val uri = try { java.net.URI(b) } catch (e: Exception) { return "" }
        val raw = uri.rawPath ?: ""
        // The origin is taken by cutting the raw path off the end of b, and this check makes sure
        // that cut is valid.
        if (!b.endsWith(raw.trimEnd(*charArrayOf()))) return ""
        val originPath = b.substring(0, b.length - raw.trimEnd(*charArrayOf()).length)
        return normalizeUrl("$originPath/_Logs")
    }

    /** Origine http(s) canonique (scheme://host:port, port par defaut). null = URL non exploitable. */
    private fun origin(url: String): String? {
        val u = try { java.net.URI(url.trim()) } catch (e: Exception) { return null }
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase() ?: return null
        val port = if (u.port >= 0) u.port else if (scheme == "https") 443 else 80
        return "$scheme://$host:$port"
    }

    /** true SEULEMENT si `url` designe le MEME serveur (origine) qu'un depot WebDAV connu. */
    fun sameServer(url: String, bases: List<String>): Boolean {
        val o = origin(url) ?: return false
        // Blank bases are skipped, and a base that cannot be parsed yields null, which never
        // equals the non-null o.
        return bases.any { it.isNotBlank() && origin(it) == o }
    }

    /** Chemin relatif au _Logs (0 ou 2 segments) sous lequel le NAS range un device. */
    fun deviceRel(app: String, devDir: String): List<String> = when {
        // The result is either empty or exactly [app, devDir]; app must be lowercase letters or
        // digits only.
        app.isBlank() -> emptyList()
        !app.all { it.isLowerCase() || it.isDigit() } -> emptyList()
        LogNasCopy.isValidDeviceDir(devDir) -> listOf(app, devDir)
        else -> emptyList()
    }

    fun enc(seg: String): String = buildString {
        // The encoding works on UTF-8 bytes, so "é" (two bytes) becomes two percent escapes, while
        // ASCII unreserved characters stay as they are.
        for (b in seg.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF; val ch = c.toChar()
            if (ch in 'a'..'z' || ch in 'A'..'Z' || ch in '0'..'9' || ch == '-' || ch == '_' || ch == '.' || ch == '~') append(ch)
            else { append('%'); append("".format(c)) }
        }
    }

    /**
     * Each segment is encoded and prefixed with "/"; an empty rel gives logsUrl itself.
     */
    fun dirUrl(logsUrl: String, rel: List<String>): String =
        logsUrl.trimEnd(*charArrayOf()) + rel.joinToString("") { "/" + enc(it) }

    /** Corps XML d'une requete PROPFIND demandant le type de ressource. */
    const val PROPFIND_BODY = """<?xml version="1.0" encoding="utf-8"?><propfind xmlns="DAV:"><prop><resourcetype/></prop></propfind>"""

    class Reply(val code: Int, val server: String,
                val protocol: String = "", val headers: String = "", val snippet: String = "")

    /**
     * send may throw; the private send below turns any exception into Reply(0, "").
     */
    interface DavTransport {
        fun send(method: String, url: String, body: String?, depth: String?): Reply
    }

    /** resultat de l'ecriture. en cas d'echec `diag` liste les causes trouvees. */
    class Result(val ok: Boolean, val code: Int, val folder: String,
                 val method: String = "", val tail: String = "", val diag: String = "")

    fun probeKind(code: Int): String = when {
        code == 0 -> "unreachable"      // injoignable/URL invalide, typiquement code 0.
        code in 200..299 -> "exists"    // existe.
        code == 404 -> "absent"         // absent.
        code == 401 || code == 403 -> "auth"  // authentification refusee.
        /**
         * 405 and 501 map to an empty kind, not "other".
         */
        code == 405 || code == 501 -> ""    // methode non supportee.
        else -> "other"                 // autre
    }

    /** classe la reponse d'un depot refuse, pour afficher le MESSAGE adapte. */
    fun kindOf(r: Result): String = when {
        // Order matters: success, then code 0, then auth, so a 401 from PUT is "auth" and never
        // "server".
        r.ok -> ""
        unreachable(r.code) -> "unreachable"
        r.code == 401 || r.code == 403 -> "auth"
        r.method == "PUT" && (r.code == 405 || r.code == 501 || r.code == 415) -> "server"
        // Results from refused have method "" and a folder name, so they land here; a PUT failure
        // with another code, such as 409, falls through to "put".
        r.method == "" || r.folder.isNotEmpty() -> "create"
        else -> "put"
    }

    /** libelle court d'un envoi refuse, pour le journal. */
    fun journalLine(r: Result): String = buildString {
        // An empty folder marks a PUT failure from putFailed; a named folder comes from refused.
        append(if (r.folder.isEmpty()) "depot refuse" else "dossier non cree")
        append(" (code ${r.code})")
        if (r.method.isNotEmpty()) append(" ${r.method} ${r.tail}")
        if (r.diag.isNotEmpty()) append(" ; ${r.diag}")
    }

    /** true si le code indique que le dossier est present (cree ou deja la). */
    private fun made(c: Int) = c in 200..299 || c == 405

    /** envoie une requete ; une exception de reseau compte comme injoignable (code 0). */
    private fun send(t: DavTransport, method: String, url: String, body: String?, depth: String? = null): Reply =
        try { t.send(method, url, body, depth) } catch (e: Exception) { Reply(0, "") }

    /**
     * These header names are never shown in diagnostics.
     */
    private val SECRET_HEADERS = setOf("authorization", "proxy-authorization", "www-authenticate",
        "set-cookie", "cookie", "location")

    /**
     * Only non-empty parts are kept and joined with "; "; with none, the result is "".
     */
    private fun Reply.extra(): String = listOf(
        if (protocol.isEmpty()) "" else "protocole $protocol",
        if (headers.isEmpty()) "" else "en-tetes $headers",
        if (snippet.isEmpty()) "" else "reponse [$snippet]"
    ).filter { it.isNotEmpty() }.joinToString("; ")

    /**
     * Names are trimmed and lowercased, secret or oddly spelled ones are dropped, and the rest are
     * deduplicated, sorted and cut to 14.
     */
    fun headerNames(names: Collection<String>): String =
        names.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() && it !in SECRET_HEADERS && it.all { c -> c.isLetterOrDigit() || c == '-' } }
            .distinct().sorted().take(14).joinToString(",")

    fun cleanSnippet(raw: String?, hide: List<String>, max: Int = 160): String {
        var s = (raw ?: "").filter { it == '\n' || it == '\t' || it.code >= 0x20 }
        // URLs are masked first, before the hide strings are applied.
        s = s.replace(Regex("""https?://[^\s"'<>]+"""), "...")
        // Longer hide strings are replaced first, so a short one cannot break up a longer one that
        // contains it; entries under 2 characters are ignored.
        for (h in hide.map { it.trim() }.filter { it.length >= 2 }.sortedByDescending { it.length })
            s = s.replace(h, "...", ignoreCase = true)
        s = Regex("").replace(s, " ").trim()
        // Output is at most max characters plus the three-dot suffix.
        return if (s.length > max) s.take(max) + "..." else s
    }

    /**
     * Depth "0" asks about the resource itself only, and no request body is sent.
     */
    fun probe(t: DavTransport, url: String): Reply = send(t, "PROPFIND", url, null, "0")

    /**
     * Code 0 is shown as "?".
     */
    private fun word(t: DavTransport, url: String): String = probe(t, url).let { if (it.code == 0) "?" else "${it.code}" }

    private fun refused(t: DavTransport, url: String, m: Reply, name: String): Result {
        val diag = buildString {
            if (m.server.isNotEmpty()) append("serveur ${m.server}; ")
            // Two extra PROPFIND probes are made, on the parent and on the failed folder, so the
            // diagnostic shows where the path breaks.
            append("parent ${word(t, url.substringBeforeLast('/'))}; dossier ${word(t, url)}")
            m.extra().let { if (it.isNotEmpty()) append("; $it") }
        }
        return Result(false, m.code, name, tail = tailOf(url, 2), diag = diag)
    }

    private fun putFailed(r: Reply, tail: String) =
        Result(false, r.code, "", "PUT", tail, listOf(if (r.server.isEmpty()) "" else "serveur ${r.server}", r.extra()).filter { it.isNotEmpty() }.joinToString("; "))

    fun putPiece(t: DavTransport, logsUrl: String, rel: List<String>, name: String, text: String): Result {
        val dir = dirUrl(logsUrl, rel); val file = "$dir/${enc(name)}"
        // The last three segments of the file URL are used in journal lines.
        val ft = tailOf(file, 3)
        val r = send(t, "PUT", file, text)
        if (r.code in 200..299) return Result(true, r.code, "")
        // Only 404 and 409 start folder creation; any other failure returns at once.
        if (r.code != 404 && r.code != 409) return putFailed(r, ft)
        var cur = logsUrl.trimEnd(*charArrayOf())
        run {
            val m = send(t, "", cur, null)
            // The logs folder itself is tried first, and its last path segment is reported as the
            // folder name.
            if (!made(m.code)) return refused(t, cur, m, cur.substringAfterLast('/'))
        }
        for (seg in rel) {
            cur = "$cur/${enc(seg)}"
            val m = send(t, "", cur, null)
            // The walk stops at the first folder that is neither created nor already present.
            if (!made(m.code)) return refused(t, cur, m, seg)
        }
        // The PUT is retried only once, after every folder has succeeded.
        val r2 = send(t, "PUT", file, text)
        return if (r2.code in 200..299) Result(true, r2.code, "") else putFailed(r2, ft)
    }

    /**
     * The raw status is returned, or 0 on a network error.
     */
    fun deletePiece(t: DavTransport, logsUrl: String, rel: List<String>, name: String): Int =
        send(t, "DELETE", "${dirUrl(logsUrl, rel)}/${enc(name)}", null).code

    fun testPiece(t: DavTransport, logsUrl: String, rel: List<String>, text: String): Result {
        val name = "test-connexion.txt"
        val r = putPiece(t, logsUrl, rel, name, text)
        // The test file is deleted only after a successful PUT, and the delete status is ignored;
        // the PUT result is returned.
        if (r.ok) deletePiece(t, logsUrl, rel, name)
        return r
    }
}
