package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Stand-in for the outside servers the app names (its site, the assistant API, weather, the GoPro's Wi-Fi HTTP …),
 * which can't be had here. One HTTP server on this machine, at the address of the `pitbox.server` setting
 * (ServerAddress sends every fixed server there, with the original host as the first path segment). Each stand-in
 * registers the host and path prefix it answers; the longest matching prefix wins. Unknown paths answer 404.
 */
object StandInServer {

    /** One request as a stand-in sees it: the path after the host, the query, headers and body. */
    class Call(val ex: HttpExchange, val host: String, val path: String) {
        val method: String get() = ex.requestMethod
        val query: Map<String, String> by lazy {
            (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
            }
        }
        val body: ByteArray by lazy { ex.requestBody.readBytes() }
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    }

    /** A stand-in's answer. */
    class Answer(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
                 val headers: Map<String, String> = emptyMap()) {
        constructor(code: Int, text: String, type: String = "application/json; charset=utf-8") :
            this(code, text.toByteArray(Charsets.UTF_8), type)
    }

    private val routes = ConcurrentHashMap<String, (Call) -> Answer>()
    private var server: HttpServer? = null
    private const val SHARED = "stubs.server.StandInServer"
    private const val OWNER = "stubs.server.StandInServer.owner"

    /** Every request seen, as "METHOD host/path", for tests that check what the app asked. */
    val seen: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Answers [host]'s requests whose path starts with [prefix] (no leading slash) through [handler]. */
    fun serve(host: String, prefix: String, handler: (Call) -> Answer) {
        routes["$host/${prefix.trimStart('/')}"] = handler
        start()
    }

    @Synchronized
    fun start() {
        // Each Robolectric sandbox loads its own copy of this object, but the port is the JVM's: the sandbox that
        // runs takes over the server that another one started (kept among the system properties) with its routes.
        if (server != null && System.getProperties()[OWNER] === this) return
        System.getProperties()[OWNER] = this
        val shared = System.getProperties()[SHARED] as HttpServer?
        if (shared != null) {
            shared.removeContext("/")
            shared.createContext("/") { ex -> handle(ex) }
            server = shared
            return
        }
        val base = URI(System.getProperty("pitbox.server") ?: error("pitbox.server is not set"))
        server = HttpServer.create(InetSocketAddress(base.host, base.port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }
            createContext("/") { ex -> handle(ex) }
            start()
        }
        System.getProperties()[SHARED] = server
    }

    private fun handle(ex: HttpExchange) {
        val full = ex.requestURI.rawPath.trimStart('/')
        val host = full.substringBefore('/')
        val path = full.substringAfter('/', "")
        seen += "${ex.requestMethod} $host/$path"
        val key = routes.keys.filter { "$host/$path".startsWith(it) }.maxByOrNull { it.length }
        val answer = try {
            key?.let { routes.getValue(it)(Call(ex, host, path)) } ?: Answer(404, "{}")
        } catch (e: Exception) {
            Answer(500, "{\"error\":\"${e.javaClass.simpleName}\"}")
        }
        answer.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", answer.type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(answer.code, -1)
        } else {
            ex.sendResponseHeaders(answer.code, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) ex.responseBody.use { it.write(answer.body) }
        }
        ex.close()
    }
}
