/*
 * Talks WebDAV over OkHttp to one address picked from the configuration, with a TLS trust check
 * that lets approved pins override the system trust store. connect() or useUrl() sets activeUrl;
 * after that each operation resolves it through need() and build(), and runs either through
 * call()/send(), which turn the status into a NasResult and a code, or through its own request
 * code that maps the status itself. build() stores the base address in the thread-local current,
 * and the trust manager and hostname verifier read it through pinnedOk() during the handshake, so
 * build() must run on the thread that executes the request. When the system trust store rejects a
 * leaf, it is kept in seenLeaf so mapError() can turn the TLS failure into CertUnknown with the
 * certificate's details. Every IOException is converted by mapError(), and the public methods
 * throw NasException for failures they do not report as a return value.
 */
package ch.quavivia.nassync.net

import ch.quavivia.nassync.DailyLog
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.address.HttpRule
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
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
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONObject

/**
 * One instance owns a single OkHttpClient and the per-address pin records, so the seen-pin maps
 * describe only the handshakes this instance has made.
 */
class NasClient(private val cfg: NasConfig) {

    companion object {
        /**
         * Counts a folder-creation status as done when it is 2xx, 405 or 301, for example 201 →
         * true, 405 → true, 409 → false.
         */
        fun mkcolDone(code: Int): Boolean = code in 200..299 || code == 405 || code == 301

        // Opens a bare TLS handshake only to read the server's leaf certificate for display.
        fun grabLeaf(host: String, port: Int): X509Certificate? {
            // The anonymous trust manager writes into this local during the handshake, so it holds
            // the first certificate of the chain once startHandshake() returns.
            var leaf: X509Certificate? = null
            try {
                val grab = object : X509TrustManager {
                    override fun checkClientTrusted(c: Array<X509Certificate>, a: String) = Unit
                    // Accepts any chain and only records its first certificate, which lets the
                    // handshake finish whatever the certificate is.
                    override fun checkServerTrusted(c: Array<X509Certificate>, a: String) { leaf = c.firstOrNull() }
                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
                val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(grab), null) }
                (ctx.socketFactory.createSocket() as SSLSocket).use { s ->
                    s.connect(InetSocketAddress(host, port), 6000)
                    s.soTimeout = 8000
                    s.startHandshake()
                }
                return leaf
            } catch (e: Exception) {
                // Any failure, including connection or handshake errors, is logged at debug level
                // and turned into null, so callers carry on without a leaf.
                NasLog.d("", "Lecture du certificat impossible : " + e.javaClass.simpleName)
                return null
            }
        }

            /**
             * Blank pieces, such as those from leading, trailing or repeated separators, are
             * dropped, so the list holds only real path segments.
             */
            fun segments(path: String): List<String> = path.split(*charArrayOf()).filter { it.isNotBlank() }

        /**
         * Uses the mount marked isPrimary, or else the first one, and returns (used bytes, free
         * bytes). Example: spaceTotal 10240 and spaceUsed 4096 give (4096·1048576, 6144·1048576) =
         * (4294967296, 6442450944). Free space is clamped to 0 when used exceeds total. The result
         * is null for an empty array, a total ≤ 0, a negative used value, or any exception while
         * parsing.
         */
        fun parseKoofrMounts(json: String): Pair<Long, Long>? = try {
            val arr = JSONObject(json).getJSONArray("mounts")
            if (arr.length() == 0) null else {
                val all = (0 until arr.length()).map { arr.getJSONObject(it) }
                val m = all.firstOrNull { it.optBoolean("isPrimary") } ?: all.first()
                val total = m.optLong("spaceTotal", -1); val used = m.optLong("spaceUsed", -1)
                // Koofr reports sizes in MiB
                if (total > 0 && used >= 0) Pair(used * 1048576L, (total - used).coerceAtLeast(0) * 1048576L) else null
            }
        } catch (_: Throwable) { null }

        /**
         * The first case-insensitive match of the pattern built around the tag supplies group 1,
         * and a value that is not a Long gives null.
         */
        private fun parseQuotaValue(body: String, tag: String): Long? =
            Regex("" + tag + "" + tag + ">", RegexOption.IGNORE_CASE)
                .find(body)?.groupValues?.get(1)?.toLongOrNull()

        /**
         * Returns (used, available) only when both properties are present and neither is negative;
         * otherwise null.
         */
        fun parseQuota(body: String): Pair<Long, Long>? {
            val used = parseQuotaValue(body, "quota-used-bytes") ?: return null
            val avail = parseQuotaValue(body, "quota-available-bytes") ?: return null
            return if (used >= 0 && avail >= 0) Pair(used, avail) else null
        }

        /**
         * Hashes the DER encoding with SHA-256 and joins the 32 formatted bytes with colons; this
         * string is what is compared and shown as the whole-certificate fingerprint.
         */
        fun fingerprint(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString(":") { "".format(it) }

        /**
         * A string OkHttp cannot parse as an http(s) URL, such as a bare "nas.local", is returned
         * unchanged.
         */
        fun hostOf(url: String): String = url.toHttpUrlOrNull()?.host ?: url

        fun pickVariant(requested: String, syncModified: Map<String, Long?>): String =
            ch.quavivia.nassync.net.DavXml.pickVariant(requested, syncModified)

        fun parseEntries(xml: String): List<DavEntry> = ch.quavivia.nassync.net.DavXml.parseEntries(xml)
    }

    /**
     * Set only when connect() gets Ok or when useUrl() is called; need() reads it for every
     * operation after connecting.
     */
    var activeUrl: String? = null
        private set
    /**
     * Server clock minus local clock, measured when a response arrives. Example: a Date of
     * 12:00:05 read at a local 12:00:00 gives +5000.
     */
    @Volatile var serverOffsetMs: Long? = null
        private set

    /**
     * Falls back to the local clock until a Date header has been recorded.
     */
    fun serverNow(): Long = System.currentTimeMillis() + (serverOffsetMs ?: 0L)
    /**
     * Only getTagged() and putIfMatch() call this; a missing or unparseable Date header leaves the
     * previous offset in place.
     */
    private fun noteDate(resp: Response) {
        runCatching { resp.headers.getDate("Date")?.time }
            .getOrNull()?.let { serverOffsetMs = it - System.currentTimeMillis() }
    }

    /**
     * Cleared at the start of every call() and filled by the trust manager when the system trust
     * store rejects a leaf that was not pinned. It is shared across threads, unlike current.
     */
    private val seenLeaf = AtomicReference<X509Certificate?>()

    /**
     * The single configured fingerprint, uppercased, passed to PinRules as the older form of pin.
     */
    private val pinned = cfg.pinnedSha256.uppercase()
    /**
     * The base address of the request this thread is building. build() sets it and pinnedOk()
     * reads it during the handshake, which OkHttp's execute() runs on the calling thread.
     */
    private val current = ThreadLocal<String?>()
    /**
     * Addresses accepted only through the older single pin, keyed by address with the SPKI value;
     * usedLegacyPin() reports whether any exist.
     */
    private val legacyMatched = ConcurrentHashMap<String, String>()
    private fun pinFor(url: String): String? = PinRules.pinOf(url, cfg.pins)
    /**
     * Gives the 1-based position of the address in cfg.urls, comparing PinRules keys: the second
     * configured URL gives "adresse 2", and an address that is not configured gives "adresse ?".
     */
    private fun addrNo(url: String): String {
        val i = cfg.urls.indexOfFirst { PinRules.key(it) == PinRules.key(url) }
        return if (i < 0) "adresse ?" else "adresse ${i + 1}"
    }
    // Accepts the leaf if it matches an approved pin for the address currently being contacted.
    private fun pinnedOk(leaf: X509Certificate): Boolean {
        // With no address on this thread, PinRules.judge still decides, but nothing is recorded.
        val url = current.get()
        val spki = Certs.spki(leaf); val whole = fingerprint(leaf)
        val why = PinRules.judge(url, spki, whole, cfg.pins, pinned)
        // NONE is returned as false, which sends the caller on to the system trust store or the
        // default hostname verifier.
        if (why == PinRules.Why.NONE) return false
        if (url != null) {
            seenSpki[url] = spki
            seenWhole[url] = whole
            if (why == PinRules.Why.LEGACY) legacyMatched[url] = spki
            // The result of put() is null only the first time an address is stored, so the
            // same-key acceptance is logged once per address.
            if (why == PinRules.Why.SAME_KEY_OTHER_ADDRESS && sameKeyOther.put(url, spki) == null)
                NasLog.i("", "Même clé que l'adresse déjà approuvée, acceptée aussi pour l'${addrNo(url)} (${NasLog.mask(hostOf(url))}) (pas de changement de certificat)")
        }
        return true
    }

    /**
     * Both accessors return copies, so callers get a snapshot that later handshakes do not change.
     */
    fun pinsSeen(): Map<String, String> = HashMap(seenSpki)
    fun wholeSeen(): Map<String, String> = HashMap(seenWhole)
    fun usedLegacyPin(): Boolean = legacyMatched.isNotEmpty()
    private val seenSpki = ConcurrentHashMap<String, String>()
    private val seenWhole = ConcurrentHashMap<String, String>()

    /**
     * Used only to log the same-key acceptance once per address.
     */
    private val sameKeyOther = ConcurrentHashMap<String, String>()

    /**
     * Sets the address without testing it; later calls fail at the server, not in need().
     */
    fun useUrl(u: String) { activeUrl = u }

    /**
     * Takes the first X509 trust manager from the platform default store; if there is none,
     * first() throws while the client is being constructed.
     */
    private val systemTrust: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    // Pinned certificates pass first; anything else falls back to the system trust store.
    private val trust = object : X509ExtendedTrustManager() {
        // An empty chain is rejected. A pinned leaf is accepted without any chain validation; any
        // other leaf must pass the system store, and a rejected leaf is saved in seenLeaf for
        // mapError() before the exception is rethrown to fail the handshake.
        private fun server(chain: Array<X509Certificate>, authType: String) {
            val leaf = chain.firstOrNull() ?: throw CertificateException("empty chain")
            if (pinnedOk(leaf)) return
            try {
                systemTrust.checkServerTrusted(chain, authType)
            } catch (ce: CertificateException) {
                seenLeaf.set(leaf)

                throw ce
            }
        }
        override fun checkServerTrusted(c: Array<X509Certificate>, a: String) = server(c, a)
        // The Socket and SSLEngine variants go through the same check, so host-name matching is
        // left to the hostnames verifier.
        override fun checkServerTrusted(c: Array<X509Certificate>, a: String, s: Socket) = server(c, a)
        override fun checkServerTrusted(c: Array<X509Certificate>, a: String, e: SSLEngine) = server(c, a)
        // Client certificates are checked only by the system trust manager; this client supplies
        // no key managers.
        override fun checkClientTrusted(c: Array<X509Certificate>, a: String) = systemTrust.checkClientTrusted(c, a)
        override fun checkClientTrusted(c: Array<X509Certificate>, a: String, s: Socket) = systemTrust.checkClientTrusted(c, a)
        override fun checkClientTrusted(c: Array<X509Certificate>, a: String, e: SSLEngine) = systemTrust.checkClientTrusted(c, a)
        override fun getAcceptedIssuers(): Array<X509Certificate> = systemTrust.acceptedIssuers
    }

    /**
     * A leaf accepted by pinnedOk() passes whatever host name was used; otherwise the platform's
     * default HTTPS verifier decides. Failure to read the peer certificates counts as no leaf.
     */
    private val hostnames = HostnameVerifier { host, session ->
        val leaf = runCatching { session.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull()
        (leaf != null && pinnedOk(leaf)) || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    /**
     * The client uses only HTTP/1.1, with timeouts of 8 s to connect, 30 s per read and 60 s per
     * write, and TLS goes through the pin-aware trust manager.
     */
    private val http: OkHttpClient = run {
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(trust), null)
        OkHttpClient.Builder()
            .sslSocketFactory(ctx.socketFactory, trust)
            .hostnameVerifier(hostnames)
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Built once from the configured user and password; OkHttp's Credentials.basic encodes them as
     * ISO-8859-1 by default.
     */
    private val authHeader = Credentials.basic(cfg.user, cfg.pass)

    /**
     * Tries the addresses in order, and only Unreachable moves on to the next one. Example: for
     * [A, B], a timeout on A followed by 401 on B returns AuthRefused from B and leaves activeUrl
     * as it was. If every address is unreachable, the last result is returned.
     */
    fun connect(): NasResult {
        if (cfg.urls.isEmpty()) return NasResult.Failed("no address")
        var last: NasResult = NasResult.Unreachable("")
        for (u in cfg.urls) {
            val r = testOne(u)
            NasLog.d("", "Essai ${NasLog.mask(hostOf(u))} : ${r.key}")
            if (r !is NasResult.Unreachable) { if (r == NasResult.Ok) activeUrl = u; return r }
            last = r
        }
        return last
    }

    /**
     * Sends an unauthenticated depth-0 PROPFIND to the bare address. Any HTTP status other than
     * 405 or 501 counts as Ok (401 included), because a server did answer. Code 0 means a network
     * error or a bad address, so r is returned as it is.
     */
    fun probeOne(url: String): NasResult {
        httpRefused(url)?.let { return it }
        val (r, code) = call(url, emptyList(), make = { propfindRequest(it, "0", withAuth = false) } )
        return when (code) {
            405, 501 -> NasResult.Failed("not WebDAV", code)
            else -> if (code > 0) NasResult.Ok else r
        }
    }

    /**
     * An authenticated depth-0 PROPFIND on the configured base folder; its result alone decides
     * whether the address works.
     */
    fun testOne(url: String): NasResult {
        return httpRefused(url) ?: call(url, segments(cfg.base), make = { propfindRequest(it, "0") }).first
    }

    /**
     * Code -2 marks a refusal by HttpRule, which keeps it apart from real HTTP codes and from the
     * 0 used for network errors.
     */
    private fun httpRefused(url: String): NasResult? {
        if (HttpRule.allowed(url, cfg.level)) return null
        val failed = NasResult.Failed("http refused", -2)
        NasLog.w("", "HTTP refusé vers ${NasLog.mask(hostOf(url))} (adresse publique ou cran Partout)")
        return failed
    }

    /**
     * Sends the request for each prefix in turn, shortest first, so [a, b, c] checks [a], then [a,
     * b], then [a, b, c]. An empty path sends nothing. Each step passes when the result is Ok or
     * mkcolDone() accepts the code.
     */
    fun ensureDirs(path: List<String>) {
        for (i in 1..path.size) {
            val p = path.take(i)
            var (r, code) = call(need(), p, make = { req(it).method("", null).build() })

            // 423 Locked: wait and retry unless the folder already exists
            var tries = 0
            // Up to three retries on 423, sleeping 2 s, 4 s and then 6 s (12 s at most). A folder
            // that already exists ends the wait with Ok even though code is still 423.
            while (code == 423 && tries < 3) {
                if (dirExists(p)) { r = NasResult.Ok; break }
                tries++
                Thread.sleep(2000L * tries)
                val again = call(need(), p, make = { req(it).method("", null).build() })
                r = again.first; code = again.second
            }
            if (r != NasResult.Ok && !mkcolDone(code)) throw NasException(r)
        }
    }
    /**
     * Any exception, including NasException from need(), counts as "does not exist".
     */
    private fun dirExists(p: List<String>) = runCatching {
        call(need(), p, make = { propfindRequest(it, "0") }).first == NasResult.Ok
    }.getOrDefault(false)

    /**
     * Goes through call(), so the trailing-slash retry is never used here; it applies only to
     * PROPFIND.
     */
    fun put(path: List<String>, file: File) {
        val r = call(need(), path, make = {
            req(it).put(file.asRequestBody("application/octet-stream".toMediaType())).build()
        }).first
        if (r != NasResult.Ok) throw NasException(r)
    }

    fun putStream(path: List<String>, len: Long, open: () -> InputStream, progress: (Long) -> Unit) {
        // Calls http directly rather than call(), so seenLeaf is not cleared first, and statuses
        // are mapped below instead of in send().
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        // Streams the source and reports the number of bytes sent so far
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
            // The declared length must match the bytes the stream gives; OkHttp fails the write
            // when a fixed-length body comes out longer or shorter.
            override fun contentLength(): Long = len
            override fun writeTo(sink: BufferedSink) {
                // The stream is opened only when OkHttp writes the body, and it is closed when
                // writeTo() returns.
                open().use { input ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    var sent = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Reports the running total: a 10000-byte file read with the 8192-byte
                        // default buffer reports 8192, then 10000.
                        progress(sent)
                    }
                }
            }
        }
        try {
            http.newCall(req(u).put(body).build()).execute().use { resp ->
                NasLog.t("", "PUT ${u.encodedPath} (vidéo) → ${resp.code}")
                // 401 and 403 become AuthRefused, any other status outside 2xx becomes Failed, and
                // 2xx returns normally.
                when (resp.code) {
                    401, 403 -> throw NasException(NasResult.AuthRefused(resp.code))
                    !in 200..299 -> throw NasException(NasResult.Failed("HTTP ${resp.code} · PUT ${u.encodedPath}", resp.code))
                }
            }
        } catch (e: IOException) { throw NasException(mapError(e, u)) }
    }

    /**
     * Returns false for 404 and for a response with no body, and true after read() has consumed
     * the stream. read() receives OkHttp's content length, which is -1 when it is unknown.
     */
    fun getStream(path: List<String>, read: (InputStream, Long) -> Unit): Boolean {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                if (resp.code == 404) return false
                when {
                    resp.code == 401 || resp.code == 403 -> throw NasException(NasResult.AuthRefused(resp.code))
                    resp.code !in 200..299 -> throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                }
                val body = resp.body ?: return false
                body.byteStream().use { read(it, body.contentLength()) }
                return true
            }
        } catch (e: IOException) { throw NasException(mapError(e, u)) }
    }

    /**
     * A JSON text upload through call(), with failures thrown as the NasResult from send().
     */
    fun put(path: List<String>, text: String) {
        val r = call(need(), path, make = {
            req(it).put(text.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        }).first
        if (r != NasResult.Ok) throw NasException(r)
    }

    /**
     * out is filled only by a 2xx body, so 404 returns null and other failures throw before it is
     * used.
     */
    fun getText(path: List<String>): String? {
        var out: String? = null
        val (r, code) = call(need(), path, onBody = { out = it }, make = { req(it).get().build() })
        if (code == 404) return null
        if (r != NasResult.Ok) throw NasException(r)
        return out
    }

    /**
     * Unlike getStream() and getTagged(), 401 and 403 here become Failed rather than AuthRefused.
     */
    fun getBytes(path: List<String>): ByteArray? {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                if (resp.code == 404) return null
                if (resp.code !in 200..299) throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                // A missing body gives null, the same as 404.
                return resp.body?.bytes()
            }
        } catch (e: IOException) { throw NasException(mapError(e, u)) }
    }

    /**
     * Returns the body with the ETag header, for a later putIfMatch().
     */
    fun getTagged(path: List<String>): Pair<String, String?>? {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(req(u).get().build()).execute().use { resp ->
                NasLog.t("", "GET ${u.encodedPath}" + "" + resp.code)
                // Runs before the status checks, so a 404 or an error response still updates the
                // clock offset.
                noteDate(resp)
                if (resp.code == 404) return null
                when {
                    resp.code == 401 || resp.code == 403 -> throw NasException(NasResult.AuthRefused(resp.code))
                    resp.code !in 200..299 -> throw NasException(NasResult.Failed("HTTP ${resp.code} · GET ${u.encodedPath}", resp.code))
                }
                return Pair(resp.body?.string().orEmpty(), resp.header("ETag"))
            }
        } catch (e: IOException) { throw NasException(mapError(e, u)) }
    }

    /**
     * Chooses the precondition: a known ETag sends If-Match, a file that did not exist sends
     * If-None-Match: * (create only), and an existing file without an ETag is written
     * unconditionally. 412 returns false so the caller can re-read and retry, 2xx returns true,
     * and anything else throws.
     */
    fun putIfMatch(path: List<String>, text: String, etag: String?, existed: Boolean): Boolean {
        val u = build(need(), path) ?: throw NasException(NasResult.Failed("bad address"))
        val b = req(u).put(text.toRequestBody("application/json; charset=utf-8".toMediaType()))
        when {
            etag != null -> b.header("If-Match", etag)
            !existed -> b.header("If-None-Match", "*")
        }
        try {
            http.newCall(b.build()).execute().use { resp ->
                NasLog.t("", "PUT ${u.encodedPath} (conditionnel) → ${resp.code}")
                noteDate(resp)
                return when {
                    resp.code == 412 -> false
                    resp.code == 401 || resp.code == 403 -> throw NasException(NasResult.AuthRefused(resp.code))
                    resp.code !in 200..299 -> throw NasException(NasResult.Failed("HTTP ${resp.code} · PUT ${u.encodedPath}", resp.code))
                    else -> true
                }
            }
        } catch (e: IOException) { throw NasException(mapError(e, u)) }
    }

    /**
     * 404 is accepted, so deleting something already gone succeeds.
     */
    fun delete(path: List<String>) {
        val (r, code) = call(need(), path, make = { req(it).delete().build() })
        if (r != NasResult.Ok && code != 404) throw NasException(r)
    }

    /**
     * Child names of a depth-1 PROPFIND, with the folder itself dropped by hrefNames(); a 404
     * throws here, unlike entries().
     */
    fun list(path: List<String>): List<String> {
        var out: List<String> = emptyList()
        val r = call(need(), path, onBody = { out = hrefNames(it) },
            make = { propfindRequest(it, "1") }).first
        if (r != NasResult.Ok) throw NasException(r)
        return out
    }

    /**
     * Asks for the WebDAV quota properties on the base folder and returns (used, available) in
     * bytes. When they are missing, a host containing "koofr" is asked through its mounts API, and
     * the reason is logged only when DailyLog.first() reports the per-host key as new.
     */
    fun quota(): Pair<Long, Long>? {
        var body = ""
        val xml = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:quota-used-bytes/><d:quota-available-bytes/></d:prop></d:propfind>"""
        val r = call(need(), segments(cfg.base), onBody = { body = it }, make = {
            req(it).header("Depth", "0")
                .method("PROPFIND", xml.toRequestBody("application/xml; charset=utf-8".toMediaType())).build()
        }).first
        val q = if (r == NasResult.Ok) parseQuota(body) else null
        if (q != null) return q
        // Picks the reason: a failed request, a body that mentions quota without usable numbers,
        // or a body with no quota at all.
        val why = when {
            r != NasResult.Ok -> "réponse ${r.key}"
            body.contains("quota", true) -> "place illimitée ou inconnue"
            else -> "le serveur ne donne pas sa place (WebDAV)"
        }
        val host = need().toHttpUrlOrNull()?.host ?: ""
        if (host.contains("koofr", true)) koofrQuota(host)?.let { return it }
        if (DailyLog.first("quota_$host")) NasLog.i("", "Espace libre de ${NasLog.mask(host)} inconnu : $why")
        return null
    }

    /**
     * Sends the same Basic credentials to the host's mounts API over HTTPS. Any Throwable,
     * including an unparseable URL or body, gives null.
     */
    private fun koofrQuota(host: String): Pair<Long, Long>? = try {
        val u = "https://$host/api/v2/mounts".toHttpUrlOrNull() ?: return null
        http.newCall(req(u).header("Accept", "application/json").get().build()).execute().use { resp ->
            if (!resp.isSuccessful) { NasLog.i("", "Espace Koofr : réponse ${resp.code}"); null }
            else parseKoofrMounts(resp.body?.string().orEmpty())
        }
    } catch (t: Throwable) {
        NasLog.i("", "Espace Koofr illisible : ${t.javaClass.simpleName}"); null
    }

    fun rootFolders(url: String): List<String>? = rootFoldersCode(url).first

    /**
     * Returns the code even when the listing fails, so callers can tell 401 from a network error
     * (code 0) or a bad address (0).
     */
    fun rootFoldersCode(url: String): Pair<List<String>?, Int> {
        var out: List<String>? = null
        val (r, code) = call(url, emptyList(), onBody = { out = hrefNames(it) },
            make = { propfindRequest(it, "1") })
        return Pair(if (r == NasResult.Ok) out else null, code)
    }

    // The first href is the listed folder itself, so it is dropped. A plus in an href is a plain
    // plus, not a form-encoded space, so it is kept as one through the decoding.
    private fun hrefNames(body: String): List<String> =
        Regex("""<(?:\w+:)?href>(.*?)</(?:\w+:)?href>""", RegexOption.IGNORE_CASE)
            .findAll(body).map { URLDecoder.decode(it.groupValues[1].trimEnd(*charArrayOf()).substringAfterLast('/').replace("+", "%2B"), "UTF-8") }
            .toList().drop(1)

    /**
     * Throws Unreachable("not connected") until connect() has succeeded or useUrl() has been
     * called.
     */
    private fun need(): String = activeUrl ?: throw NasException(NasResult.Unreachable("not connected"))

    /**
     * withAuth = false is used only by probeOne(), which checks for a server before credentials
     * are involved.
     */
    private fun req(u: HttpUrl, withAuth: Boolean = true) =
        Request.Builder().url(u).apply { if (withAuth) header("Authorization", authHeader) }

    /**
     * Asks only for type, length and modification time. Depth "0" describes the target itself, and
     * "1" adds its direct children.
     */
    private fun propfindRequest(u: HttpUrl, depth: String, withAuth: Boolean = true): Request {
        val xml = """<?xml version="1.0" encoding="utf-8"?><d:propfind xmlns:d="DAV:"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>"""
        return req(u, withAuth).header("Depth", depth)
            .method("PROPFIND", xml.toRequestBody("application/xml; charset=utf-8".toMediaType()))
            .build()
    }

    private fun build(base: String, path: List<String>): HttpUrl? {
        // current is set before the HttpRule check, so even a refused address becomes this
        // thread's current address.
        current.set(base.trim().trimEnd(*charArrayOf()))
        if (!HttpRule.allowed(base, cfg.level)) return null
        val b = base.trim().trimEnd(*charArrayOf()).toHttpUrlOrNull() ?: return null
        return b.newBuilder().apply { path.filter { it.isNotEmpty() }.forEach { addPathSegment(it) } }.build()
    }

    private fun call(
        base: String,
        path: List<String>,
        onBody: ((String) -> Unit)? = null,
        make: (HttpUrl) -> Request,
    ): Pair<NasResult, Int> {
        // Code 0 means the request was never answered: a bad or refused address, or an
        // IOException.
        val u = build(base, path) ?: return Pair(NasResult.Failed("bad address"), 0)
        // Clearing the leaf makes sure mapError() sees only the certificate from this call's
        // handshake.
        seenLeaf.set(null)
        return try {
            val r = send(u, path, onBody, make)
            // Some servers answer 405 to PROPFIND on a folder path without a trailing slash
            if (r.second == 405 && !u.encodedPath.endsWith("/") && path.isNotEmpty()) {
                val slash = u.newBuilder().addPathSegment("").build()
                if (make(slash).method == "PROPFIND") {
                    NasLog.i("", "${u.encodedPath} : nouvel essai avec « / » final")
                    send(slash, path, onBody, make)
                } else r
            } else r
        } catch (e: IOException) { Pair(mapError(e, u), 0) }
    }

    private fun send(
        u: HttpUrl,
        path: List<String>,
        onBody: ((String) -> Unit)?,
        make: (HttpUrl) -> Request,
    ): Pair<NasResult, Int> {
        // The response is closed by use(), so the body must be read inside the block, as onBody
        // is.
        return http.newCall(make(u)).execute().use { resp ->
            val code = resp.code
            val what = "${resp.request.method} ${u.encodedPath}"
            NasLog.t("", what + "" + code + " (${resp.protocol})")
            // Statuses from 400 up are logged as warnings with server details, except 401, 403 and
            // 404, which callers handle themselves.
            if (code >= 400 && code !in listOf(404, 401, 403) &&
                (code !in listOf(405, 423) || resp.request.method != "")
            ) NasLog.w("", what + "" + code + " ${resp.message} (${NasLog.mask(u.host)}:${u.port}, ${resp.protocol}, serveur ${resp.header("Server") ?: "?"}" + "" + "${resp.header("") ?: ""}, autorisé ${resp.header("Allow") ?: "?"})")
            // 502–504 map to Unreachable so that connect() moves on to the next address. The body
            // is read and passed to onBody only for 2xx.
            when {
                code == 401 || code == 403 -> Pair(NasResult.AuthRefused(code), code)
                code in 502..504 -> Pair(NasResult.Unreachable("HTTP $code"), code)
                code in 200..299 -> {
                    onBody?.invoke(resp.body?.string().orEmpty())
                    Pair(NasResult.Ok, code)
                }
                else -> Pair(NasResult.Failed("HTTP $code" + "" + what + "" + "${NasLog.mask(u.host)}:${u.port}", code), code)
            }
        }
    }

    private fun mapError(e: IOException, u: HttpUrl): NasResult {

        // At most four links of the cause chain go into the log line.
        val causes = generateSequence<Throwable>(e) { it.cause }.take(4)
            .joinToString("") { "${it.javaClass.simpleName}: ${it.message}" }
        if (e is SSLException) NasLog.w("", "Erreur TLS vers ${NasLog.mask(u.host)}:${u.port} : $causes")
        else NasLog.d("", "Erreur réseau : $causes")
        var leaf = seenLeaf.get()
        // When the trust manager recorded nothing, a separate handshake fetches the leaf for the
        // report.
        if (leaf == null && e is SSLException) leaf = grabLeaf(u.host, u.port)
        // The leaf is checked against the pins again, so a pinned certificate whose handshake
        // failed for another reason is reported as a TLS failure and not as an unknown
        // certificate.
        return if (leaf != null && e is SSLException && !pinnedOkFor(leaf, u)) {
            val base = current.get() ?: ""
            NasLog.w("", "Certificat refusé pour l'${addrNo(base)} (${NasLog.mask(hostOf(base))}" + "" + Certs.spki(leaf) +
                ", certificat entier ${fingerprint(leaf)}" + "" + leaf.subjectX500Principal.name +
                ", adresses approuvées ${cfg.pins.size}" +
                ", ancienne empreinte ${if (pinned.isNotEmpty()) "présente" else "absente"}")
            // Carries the fingerprint, whether PinRules sees a changed certificate for this
            // address, subject, expiry in epoch milliseconds, SPKI value, issuer and address, so
            // the certificate can be shown for approval.
            NasResult.CertUnknown(fingerprint(leaf), PinRules.changed(base, cfg.pins, pinned), leaf.subjectX500Principal.name, leaf.notAfter.time, Certs.spki(leaf), leaf.issuerX500Principal.name, base)
        } else {
            // Example: SocketTimeoutException gives Unreachable("SocketTimeoutException"); any
            // other IOException whose message contains "timeout" gives Unreachable("timeout"); an
            // SSLException gives Failed with the message of the deepest cause.
            when (e) {

                is SSLException -> NasResult.Failed(
                    "TLS: " + (generateSequence<Throwable>(e) { it.cause }.last().message ?: e.javaClass.simpleName))
                is UnknownHostException, is SocketTimeoutException,
                is ConnectException, is NoRouteToHostException,
                is SocketException -> NasResult.Unreachable(e.javaClass.simpleName)
                else -> if (e.message?.contains("timeout", true) == true)
                    NasResult.Unreachable("timeout")
                else NasResult.Failed("${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Sets current to the request URL only when the thread has none, and always restores the
     * previous value. pinnedOk() may record seen pins as a side effect.
     */
    private fun pinnedOkFor(leaf: X509Certificate, u: HttpUrl): Boolean {
        val prev = current.get()
        try {
            if (prev == null) current.set(u.toString().trimEnd(*charArrayOf()))
            return pinnedOk(leaf)
        } finally { current.set(prev) }
    }

        /**
         * Returns the raw status for the caller to interpret; only 401 and 403 throw.
         */
        fun move(from: List<String>, to: List<String>, overwrite: Boolean = false): Int =
        davCopyMove("MOVE", from, to, overwrite)

        fun copy(from: List<String>, to: List<String>, overwrite: Boolean = false): Int =
        davCopyMove("COPY", from, to, overwrite)

        /**
         * The Destination header holds the absolute target URL made by build(), and Depth:
         * infinity covers a whole folder tree. Network errors are mapped against the source URL.
         */
        private fun davCopyMove(method: String, from: List<String>, to: List<String>, overwrite: Boolean): Int {
        val base = need()
        val src = build(base, from) ?: throw NasException(NasResult.Failed("bad address"))
        val dst = build(base, to) ?: throw NasException(NasResult.Failed("bad address"))
        try {
            http.newCall(
                req(src).header("Destination", dst.toString())
                    .header("Overwrite", if (overwrite) "" else "")
                    .header("Depth", "infinity").method(method, null).build()
            ).execute().use { resp ->
                NasLog.i("", "$method ${src.encodedPath}" + "" + "${dst.encodedPath} : ${resp.code}")
                if (resp.code == 401 || resp.code == 403) throw NasException(NasResult.AuthRefused(resp.code))
                return resp.code
            }
        } catch (e: IOException) { throw NasException(mapError(e, src)) }
    }

    /**
     * 404 means absent, and other failures throw rather than being read as absent.
     */
    fun exists(path: List<String>): Boolean {
        val (r, code) = call(need(), path, make = { propfindRequest(it, "0") })
        if (code == 404) return false
        if (r != NasResult.Ok) throw NasException(r)
        return true
    }

        /**
         * 404 gives an empty list here, whereas list() throws.
         */
        fun entries(path: List<String>): List<DavEntry> {
        var out: List<DavEntry> = emptyList()
        val (r, code) = call(need(), path, onBody = { out = parseEntries(it) },
            make = { propfindRequest(it, "1") })
        if (code == 404) return emptyList()
        if (r != NasResult.Ok) throw NasException(r)
        return out
    }

        // Walks the folder path segment by segment, matching existing folders case-insensitively.
        fun resolveFolderCase(folder: String, marker: String? = null): FolderResolution {
        val req = segments(folder)
        val built = mutableListOf<String>()
        var others: List<String> = emptyList()
        for ((i, seg) in req.withIndex()) {
            // A listing that fails counts as empty, so the remaining segments are kept as
            // requested.
            val listing = (try { entries(built).filter { it.isFolder }.map { it.name } } catch (e: NasException) { null })
                .orEmpty()
            val variants = listing.filter { it.equals(seg, true) }
            // With no match, the rest of the path is appended unchanged and the walk stops, since
            // deeper folders cannot exist.
            if (variants.isEmpty()) { built += req.drop(i); break }
            val leaf = (i == req.lastIndex)
            // At the last segment, pickVariant() gets each variant's marker modification time
            // (null when there is no marker or the lookup fails). In the middle of the path, the
            // exact spelling wins, or else the first in case-sensitive order: for "photos" with
            // "Photos" and "PHOTOS", "PHOTOS" sorts first because 'H' comes before 'h'.
            val chosen = when {
                variants.size == 1 -> variants.single()
                leaf -> pickVariant(seg, variants.associateWith { v -> marker?.let { m ->
                    runCatching { entries(built + v).firstOrNull { it.name == m }?.lastModified }.getOrNull() } })
                variants.contains(seg) -> seg
                else -> variants.sorted().first()
            }
            // The variants not chosen at the last segment are returned as absolute paths.
            if (leaf) others = variants.minus(chosen).map { "/" + (built + it).joinToString("/") }
            built += chosen
        }
        // changed is true when any segment was respelled or not found: "photos" found as "Photos"
        // gives folder "/Photos" with changed true.
        val res = FolderResolution(folder, "/" + built.joinToString("/"), built != req, others)
        if (res.changed) NasLog.i("", "Dossier « $folder » trouvé sous « ${res.folder}" + "")
        return res
    }

}
