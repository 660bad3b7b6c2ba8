package com.example.pitbox

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Minimal WebDAV client over HTTPS.
 *
 * We use only the handful of verbs the sync needs (PROPFIND, GET, PUT, MKCOL,
 * DELETE) and an explicit fingerprint pin: we keep the system TrustManager for
 * the CA case and, on failure, expose the presented certificate so the UI can
 * ask the user to confirm a self-signed fingerprint once (trust-on-first-use).
 *
 * Un [NasClient] garde l'adresse qui répond. [cfg.urls] peut en porter
 * plusieurs : [connect] les essaie dans l'ordre et retient celle qui a répondu.
 */
class NasClient(private val cfg: NasConfig) {

    /** Adresse retenue par le dernier [connect] réussi. */
    var activeUrl: String? = null
        private set

    /** Certificate seen during the last refused handshake (for TOFU). */
    private val seenLeaf = AtomicReference<X509Certificate?>(null)

    private val pinned = cfg.pinnedSha256.uppercase()
    private val systemTrust: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** TrustManager that accepts the system CA OR the user-pinned leaf cert. */
    private val trust: X509ExtendedTrustManager = object : X509ExtendedTrustManager() {
        private fun server(chain: Array<out X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("empty chain")
            // 1) pinned fingerprint wins outright
            if (pinned.isNotEmpty() && fingerprint(leaf) == pinned) return
            // 2) otherwise trust the system chain
            try { systemTrust.checkServerTrusted(chain, authType) }
            catch (e: CertificateException) {
                seenLeaf.set(leaf) // remember it for the TOFU prompt
                throw e
            }
        }
        override fun checkServerTrusted(c: Array<out X509Certificate>, a: String) = server(c, a)
        override fun checkServerTrusted(c: Array<out X509Certificate>, a: String, s: Socket?) = server(c, a)
        override fun checkServerTrusted(c: Array<out X509Certificate>, a: String, s: SSLEngine?) = server(c, a)
        override fun checkClientTrusted(c: Array<out X509Certificate>, a: String) = systemTrust.checkClientTrusted(c, a)
        override fun checkClientTrusted(c: Array<out X509Certificate>, a: String, s: Socket?) = systemTrust.checkClientTrusted(c, a)
        override fun checkClientTrusted(c: Array<out X509Certificate>, a: String, s: SSLEngine?) = systemTrust.checkClientTrusted(c, a)
        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers
    }

    // OkHttp's default hostname verification would reject a self-signed cert
    // whose SAN doesn't match. Normal verification still applies unless the
    // presented leaf is the one the user pinned.
    private val hostnames = HostnameVerifier { host, session ->
        val leaf = runCatching { session.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull()
        if (leaf != null && pinned.isNotEmpty() && fingerprint(leaf) == pinned) true
        else javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    private val http: OkHttpClient = OkHttpClient.Builder()
        .sslSocketFactory(
            SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }.socketFactory,
            trust
        )
        .hostnameVerifier(hostnames)
        // HTTP/1.1 forcé.
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val authHeader = Credentials.basic(cfg.user, cfg.pass)

    fun useUrl(u: String) { activeUrl = u }

    /** Essaie les adresses de la config dans l'ordre, retient la première qui
     *  répond. Journalise chaque essai. */
    fun connect(): NasResult {
        if (cfg.urls.isEmpty()) return NasResult.Failed("no address")
        var last: NasResult = NasResult.Unreachable("")
        for (u in cfg.urls) {
            val r = testOne(u)
            RunLog.d("", "Essai ${hostOf(u)} : ${r.key}")
            if (r !is NasResult.Unreachable) {
                if (r == NasResult.Ok) activeUrl = u
                return r // un NAS joignable parle ; un refus d'identifiants est définitif
            }
            last = r
        }
        return last
    }

    /** Sonde anonyme d'une adresse. 405 (pas de PROPFIND) et 501 (pas de
     *  WebDAV du tout) disent que ce n'est pas un serveur WebDAV ; tout autre
     *  code reçu dit que l'adresse répond. */
    fun probeOne(url: String): NasResult {
        val (r, code) = call(url, emptyList(), null) { propfindRequest(it, "0", withAuth = false) }
        return when (code) {
            405, 501 -> NasResult.Failed("not WebDAV", code)
            else -> if (code > 0) NasResult.Ok else r
        }
    }

    /** Cheap reachability + auth check by a PROPFIND on the base folder. */
    fun testOne(url: String): NasResult {
        val (r, _) = call(
            url, segments(cfg.base), null
        ) { propfindRequest(it, "0") }
        return r
    }

    /** Ensures each path segment exists as a collection, creating as needed. */
    fun ensureDirs(path: List<String>) {
        var cumulative = mutableListOf<String>()
        for (seg in path) {
            cumulative.add(seg)
            val (r, code) = call(need(), cumulative.toList(), null) { req(it).method("MKCOL", null).build() }
            // 201 created, 405 already exists — both fine. 423 (Locked): check
            // whether the folder is already there, then retry with backoff.
            var result = r
            var status = code
            if (status == 423) {
                var tries = 0
                while (status == 423 && tries < 3) {
                    if (dirExists(cumulative.toList())) {
                        result = NasResult.Ok
                        break
                    }
                    tries++
                    Thread.sleep(2000L * tries)
                    val again = call(need(), cumulative.toList(), null) { req(it).method("MKCOL", null).build() }
                    result = again.first
                    status = again.second
                }
            }
            if (result != NasResult.Ok && !mkcolDone(status)) throw NasException(result)
        }
    }

    /** True when a Depth-0 PROPFIND on the path succeeds — i.e. the folder exists. */
    private fun dirExists(path: List<String>): Boolean =
        runCatching { call(need(), path, null) { propfindRequest(it, "0") }.first == NasResult.Ok }
            .getOrDefault(false)

    /** Uploads a file, overwriting. */
    fun put(path: List<String>, file: File) {
        val (r, _) = call(need(), path, null) {
            req(it).put(file.asRequestBody("application/octet-stream".toMediaType())).build()
        }
        if (r != NasResult.Ok) throw NasException(r)
    }

    /** Uploads raw text. */
    fun put(path: List<String>, text: String) {
        val (r, _) = call(need(), path, null) {
            req(it).put(text.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        }
        if (r != NasResult.Ok) throw NasException(r)
    }

    fun getText(path: List<String>): String? {
        var out: String? = null
        val (r, code) = call(need(), path, { out = it }) { req(it).get().build() }
        if (code == 404) return null
        if (r != NasResult.Ok) throw NasException(r)
        return out
    }

    /** Downloads a file's raw bytes, or null if it doesn't exist (404). */
    fun getBytes(path: List<String>): ByteArray? {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                if (resp.code == 404) return null
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                return resp.body?.bytes()
            }
        } catch (io: IOException) {
            throw NasException(mapError(io, u))
        }
    }

    /** Le texte d'un fichier et son ETag (pour [putIfMatch]), ou null s'il
     *  n'existe pas (404). */
    fun getTagged(path: List<String>): Pair<String, String?>? {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                RunLog.t("", "GET ${u.encodedPath} → ${resp.code}")
                if (resp.code == 404) return null
                if (resp.code == 401 || resp.code == 403) throw NasException(NasResult.AuthRefused(resp.code))
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                return resp.body?.string().orEmpty() to resp.header("ETag")
            }
        } catch (io: IOException) {
            throw NasException(mapError(io, u))
        }
    }

    /** PUT with optimistic concurrency via the ETag (If-Match). When the file
     *  exists we send its ETag and a 412 means another device wrote in between;
     *  for a file that didn't exist we send If-None-Match so creation is atomic.
     *  Returns true when written, false when the condition failed (412). */
    fun putIfMatch(path: List<String>, text: String, etag: String?, existed: Boolean): Boolean {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        val b = req(u).put(text.toRequestBody("application/json; charset=utf-8".toMediaType()))
        when {
            etag != null -> b.header("If-Match", etag)
            !existed -> b.header("If-None-Match", "*")
        }
        try {
            http.newCall(b.build()).execute().use { resp ->
                RunLog.t("", "PUT ${u.encodedPath} (conditionnel) → ${resp.code}")
                if (resp.code == 412) return false
                if (resp.code == 401 || resp.code == 403) throw NasException(NasResult.AuthRefused(resp.code))
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · PUT ${u.encodedPath}", resp.code))
                return true
            }
        } catch (io: IOException) {
            throw NasException(mapError(io, u))
        }
    }

    fun delete(path: List<String>) {
        val (r, code) = call(need(), path, null) { req(it).delete().build() }
        if (r != NasResult.Ok && code != 404) throw NasException(r)
    }

    /**
     * Stream a file to the server without buffering it in memory. [open]
     * returns a fresh stream; [progress] is told how many bytes went out.
     * Doesn't go through [call]: the body can't be replayed.
     */
    fun putStream(path: List<String>, len: Long, open: () -> InputStream, progress: (Long) -> Unit) {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
            override fun contentLength(): Long = len
            override fun writeTo(sink: BufferedSink) {
                open().use { input ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var sent = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        progress(sent)
                    }
                }
            }
        }
        try {
            http.newCall(req(u).put(body).build()).execute().use { resp ->
                RunLog.t("", "PUT ${u.encodedPath} (vidéo) → ${resp.code}")
                if (resp.code == 401 || resp.code == 403) throw NasException(NasResult.AuthRefused(resp.code))
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · PUT ${u.encodedPath}", resp.code))
            }
        } catch (io: IOException) {
            throw NasException(mapError(io, u))
        }
    }

    /** [getBytes] en flux : [read] reçoit le flux et sa longueur, rien n'est
     *  gardé en mémoire. Renvoie false si absent (404). */
    fun getStream(path: List<String>, read: (InputStream, Long) -> Unit): Boolean {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                if (resp.code == 404) return false
                if (resp.code == 401 || resp.code == 403) throw NasException(NasResult.AuthRefused(resp.code))
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                val body = resp.body ?: return false
                body.byteStream().use { read(it, body.contentLength()) }
                return true
            }
        } catch (io: IOException) {
            throw NasException(mapError(io, u))
        }
    }

    /** Names of the entries directly under [path]. */
    fun list(path: List<String>): List<String> {
        var names: List<String> = emptyList()
        val (r, _) = call(need(), path, { body -> names = hrefNames(body) }) { propfindRequest(it, "1") }
        if (r != NasResult.Ok) throw NasException(r)
        return names
    }

    /** Octets utilisés et libres sur le serveur, ou null s'il ne le dit pas.
     *  Les propriétés quota-* de WebDAV d'abord, puis l'API d'un hôte Koofr. */
    fun quota(): Pair<Long, Long>? {
        var body = ""
        val xml = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:quota-used-bytes/><d:quota-available-bytes/></d:prop></d:propfind>"""
        val r = call(need(), segments(cfg.base), { body = it }) {
            req(it).header("Depth", "0")
                .method("PROPFIND", xml.toRequestBody("application/xml; charset=utf-8".toMediaType())).build()
        }.first
        val q = if (r == NasResult.Ok) parseQuota(body) else null
        if (q != null) return q

        // Une place inconnue mérite deux mots : dire pourquoi.
        val pourquoi = when {
            r != NasResult.Ok -> "réponse ${r.key}"
            body.contains("quota", ignoreCase = true) -> "place illimitée ou inconnue"
            else -> "le serveur ne donne pas sa place (WebDAV)"
        }
        val host = need().toHttpUrlOrNull()?.host ?: ""
        if (host.contains("koofr", ignoreCase = true)) {
            koofrQuota(host)?.let { return it }
        }
        RunLog.i("", "Espace libre de $host inconnu : $pourquoi")
        return null
    }

    /** Ce que le compte Koofr a d'espace, et ce qui en reste, via son API.
     *  null si la réponse ne vient pas ou n'est pas lisible. */
    private fun koofrQuota(host: String): Pair<Long, Long>? = runCatching {
        val u = "https://$host/api/v2/mounts".toHttpUrlOrNull() ?: return null
        http.newCall(req(u).header("Accept", "application/json").get().build())
            .execute().use { resp ->
                if (!resp.isSuccessful) {
                    RunLog.i("", "Espace Koofr : réponse ${resp.code}")
                    return null
                }
                parseKoofrMounts(resp.body?.string().orEmpty())
            }
    }.onFailure { RunLog.i("", "Espace Koofr illisible : ${it.javaClass.simpleName}") }
        .getOrNull()

    /** Child names of the root folder at [url], via a shallow PROPFIND.
     *  Bypasses the active URL. */
    fun rootFolders(url: String): List<String>? = rootFoldersCode(url).first

    /** Same, mais garde aussi le code HTTP (0 si rien n'a répondu). */
    fun rootFoldersCode(url: String): Pair<List<String>?, Int> {
        var names: List<String>? = null
        val (r, code) = call(url, emptyList(), { body -> names = hrefNames(body) }) { propfindRequest(it, "1") }
        return (if (r == NasResult.Ok) names else null) to code
    }

    /** Decoded last path segment of each href in a PROPFIND answer; a plus stays a plus. */
    private fun hrefNames(body: String): List<String> =
        Regex("<(?:\\w+:)?href>(.*?)</(?:\\w+:)?href>", RegexOption.IGNORE_CASE)
            .findAll(body).map { URLDecoder.decode(it.groupValues[1].trimEnd('/').substringAfterLast('/').replace("+", "%2B"), "UTF-8") }
            .toList().drop(1) // first entry is the folder itself

    private fun need(): String = activeUrl ?: throw NasException(NasResult.Unreachable("not connected"))

    private fun req(u: HttpUrl, withAuth: Boolean = true): Request.Builder {
        val b = Request.Builder().url(u)
        if (withAuth) b.header("Authorization", authHeader)
        return b
    }

    /** PROPFIND de profondeur [depth] ; [withAuth] à false pour une sonde anonyme. */
    private fun propfindRequest(u: HttpUrl, depth: String, withAuth: Boolean = true): Request {
        val xml = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"""
        return req(u, withAuth).header("Depth", depth)
            .method("PROPFIND", xml.toRequestBody("application/xml; charset=utf-8".toMediaType())).build()
    }

    /** Builds a URL on top of [base] by appending path segments (base may already carry a folder path). */
    private fun build(base: String, path: List<String>): HttpUrl? {
        val b = (base.trim().trimEnd('/').toHttpUrlOrNull() ?: return null).newBuilder()
        path.filter { it.isNotEmpty() }.forEach { b.addPathSegment(it) }
        return b.build()
    }

    private fun call(
        base: String,
        path: List<String>,
        onBody: ((String) -> Unit)?,
        make: (HttpUrl) -> Request
    ): Pair<NasResult, Int> {
        val u = build(base, path) ?: return NasResult.Failed("bad address") to 0
        seenLeaf.set(null)
        return try {
            var res = send(u, path, onBody, make)
            // Sans slash final, un 405 peut revenir : un nouvel essai avec.
            if (res.second == 405 && !u.encodedPath.endsWith("/") && path.isNotEmpty()) {
                val slash = u.newBuilder().addPathSegment("").build()
                // PROPFIND seulement.
                if (make(slash).method == "PROPFIND") {
                    RunLog.i("", "${u.encodedPath} : nouvel essai avec « / » final")
                    res = send(slash, path, onBody, make)
                }
            }
            res
        } catch (io: IOException) {
            mapError(io, u) to 0
        }
    }

    /** Une requête, son issue journalisée. */
    private fun send(u: HttpUrl, path: List<String>, onBody: ((String) -> Unit)?, make: (HttpUrl) -> Request): Pair<NasResult, Int> =
        http.newCall(make(u)).execute().use { resp ->
            val c = resp.code
            val what = "${resp.request.method} ${u.encodedPath}"
            RunLog.t("", "$what → $c (${resp.protocol})")
            when {
                c == 401 || c == 403 -> NasResult.AuthRefused(c) to c
                c in 200..299 -> {
                    onBody?.invoke(resp.body?.string().orEmpty())
                    NasResult.Ok to c
                }
                c == 404 -> NasResult.Failed("HTTP 404 · $what · ${u.host}:${u.port}", 404) to 404
                // Le code seul ne dit pas quel serveur a répondu : on journalise
                // aussi ses en-têtes.
                else -> {
                    if (c >= 400 && !((c == 405 || c == 423) && resp.request.method == "MKCOL")) { // MKCOL : 405 et 423 sont attendus
                        RunLog.w("", "$what → $c ${resp.message} (${u.host}:${u.port}, ${resp.protocol}, serveur ${resp.header("Server") ?: "?"}, va vers ${resp.header("Location") ?: ""}, autorisé ${resp.header("Allow") ?: "?"})")
                    }
                    NasResult.Failed("HTTP $c · $what · ${u.host}:${u.port}", c) to c
                }
            }
        }

    /**
     * Tell "server not reachable" apart from "TLS handshake failed". They need
     * opposite fixes: a dead network means check the box / port-forwarding,
     * while a handshake failure usually means an untrusted or mismatched
     * certificate we haven't pinned yet. Both surface as an [IOException], so
     * we have to walk the cause chain rather than look at the top class alone.
     */
    private fun mapError(io: IOException, u: HttpUrl): NasResult {
        val chain = generateSequence<Throwable>(io) { it.cause }.take(4)
            .joinToString(" | ") { "${it.javaClass.simpleName}: ${it.message}" }
        if (io is SSLException) RunLog.w("", "Erreur TLS vers ${u.host}:${u.port} : $chain")
        else RunLog.d("", "Erreur réseau : $chain")

        val leaf = seenLeaf.get() ?: if (io is SSLException) grabLeaf(u.host, u.port) else null
        // A handshake failure offers the pin when the presented leaf (seen by
        // the trust manager or read afterwards) isn't the pinned one.
        if (leaf != null && io is SSLException) {
            val fp = fingerprint(leaf)
            if (fp != pinned) return NasResult.CertUnknown(fp, pinned.isNotEmpty(), leaf.subjectX500Principal.name, leaf.notAfter.time)
        }
        if (io is SSLException) {
            // Report the innermost cause's message.
            val root = generateSequence<Throwable>(io) { it.cause }.last()
            return NasResult.Failed("TLS: ${root.message ?: io.javaClass.simpleName}")
        }
        val isUnreachable = io is java.net.UnknownHostException ||
            io is java.net.SocketTimeoutException ||
            io is java.net.ConnectException ||
            io is java.net.NoRouteToHostException ||
            io is java.net.SocketException
        return if (isUnreachable)
            NasResult.Unreachable(io.javaClass.simpleName)
        else if (io.message?.contains("timeout", ignoreCase = true) == true)
            NasResult.Unreachable("timeout")
        else
            NasResult.Failed("${io.javaClass.simpleName}: ${io.message}")
    }

    companion object {
        /**
         * Read the presented leaf certificate with a throwaway socket whose
         * TrustManager captures it and trusts everything (nothing is sent over
         * it). Best-effort: any failure just means we can't offer a pin.
         */
        fun grabLeaf(host: String, port: Int): X509Certificate? {
            var captured: X509Certificate? = null
            return try {
                val reader = object : X509ExtendedTrustManager() {
                    override fun checkServerTrusted(c: Array<out X509Certificate>, a: String) { c.firstOrNull()?.let { captured = it } }
                    override fun checkServerTrusted(c: Array<out X509Certificate>, a: String, s: Socket?) { c.firstOrNull()?.let { captured = it } }
                    override fun checkServerTrusted(c: Array<out X509Certificate>, a: String, e: SSLEngine?) { c.firstOrNull()?.let { captured = it } }
                    override fun checkClientTrusted(c: Array<out X509Certificate>, a: String) {}
                    override fun checkClientTrusted(c: Array<out X509Certificate>, a: String, s: Socket?) {}
                    override fun checkClientTrusted(c: Array<out X509Certificate>, a: String, e: SSLEngine?) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
                val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(reader), null) }
                (ctx.socketFactory.createSocket() as javax.net.ssl.SSLSocket).use { s ->
                    s.connect(java.net.InetSocketAddress(host, port), 6000)
                    s.soTimeout = 8000
                    s.startHandshake()
                }
                captured
            } catch (e: Exception) {
                RunLog.d("", "Lecture du certificat impossible : ${e.javaClass.simpleName}")
                null
            }
        }

        /**
         * Used/free bytes from a Koofr mounts answer: the primary mount, else
         * the first. Koofr gives MiB, converted here to bytes.
         *
         * null when the answer doesn't parse, has no mount, or lacks a total
         * or a used value.
         */
        fun parseKoofrMounts(json: String): Pair<Long, Long>? = runCatching {
            val mounts = org.json.JSONObject(json).getJSONArray("mounts")
            if (mounts.length() == 0) return null
            var primary: org.json.JSONObject? = null
            for (i in 0 until mounts.length()) {
                val m = mounts.getJSONObject(i)
                if (m.optBoolean("isPrimary")) { primary = m; break }
            }
            val mount = primary ?: mounts.getJSONObject(0)
            val total = mount.optLong("spaceTotal", -1L)
            val used = mount.optLong("spaceUsed", -1L)
            val MIO = 1024L * 1024L
            if (total > 0 && used >= 0) used * MIO to (total - used).coerceAtLeast(0L) * MIO else null
        }.getOrNull()

        /** Les champs quota-* bruts du serveur, quel que soit le préfixe d'espace de noms. */
        private fun parseQuotaValue(body: String, property: String): Long? =
            Regex("<(?:[a-z]\\w*:)?$property>(\\d+)</(?:[a-z]\\w*:)?$property>", RegexOption.IGNORE_CASE)
                .find(body)?.groupValues?.get(1)?.toLongOrNull()

        /** Used/free bytes, or null when the server doesn't report a quota. */
        fun parseQuota(body: String): Pair<Long, Long>? {
            val used = parseQuotaValue(body, "quota-used-bytes") ?: return null
            val free = parseQuotaValue(body, "quota-available-bytes") ?: return null
            if (used < 0 || free < 0) return null
            return used to free
        }

        /** Segments non vides d'un chemin « a/b/c ». */
        fun segments(path: String): List<String> =
            path.split('/').filter { it.isNotBlank() }

        /** Codes MKCOL qui valent « le dossier est là ». */
        fun mkcolDone(code: Int): Boolean = code in 200..299 || code == 405 || code == 301

        fun fingerprint(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString(":") { "%02X".format(it) }

        /** Host part of a URL, for logs. */
        fun hostOf(url: String): String = url.toHttpUrlOrNull()?.host ?: url
    }
}
