package stubs.server

import java.security.MessageDigest
import org.json.JSONObject

/**
 * Stand-in for the site's update service (api/maj.php): the releases the team put up (stable, or beta for a group
 * reached by its beta code), the newest of each answered with its APK address and the SHA-256 computed here from the
 * APK held, and for a paired developer's phone the newest feedback ticket (SiteStand, SiteDev). The APKs are served
 * under "dl/".
 */
object SiteUpdate {
    private class Release(val lot: String, val apk: ByteArray, val news: String, val group: String?)

    private val releases = mutableListOf<Release>()
    private val betaCodes = HashMap<String, String>()

    /** The team puts up a release: [group] null for everyone, else the beta group's. */
    @Synchronized fun publish(lot: String, apk: ByteArray, news: String, group: String? = null) {
        releases += Release(lot, apk, news, group)
    }

    /** A beta code that lets a phone into [group]. */
    @Synchronized fun betaCode(code: String, group: String) { betaCodes[code] = group }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun rel(r: Release) = JSONObject().put("lot", r.lot).put("url", "dl/pitbox-${r.lot}.apk")
        .put("sha256", sha(r.apk)).put("news", r.news)

    private fun newest(group: String?) = releases.filter { it.group == group }
        .maxWithOrNull(compareBy<Release> { it.lot.toIntOrNull() ?: 0 }.thenBy { it.lot })

    /** Serves its paths, from a fresh state: each test starts on an empty site. */
    fun start() {
        synchronized(this) { releases.clear(); betaCodes.clear() }
        StandInServer.serve("pitbox.invalid", "api/maj.php") { call ->
            val o = JSONObject(call.text)
            if (o.optString("a") != "maj") return@serve StandInServer.Answer(400, "{}")
            synchronized(this) {
                val out = newest(null)?.let(::rel) ?: JSONObject()
                val group = betaCodes[o.optString("beta")]
                if (group != null) {
                    out.put("groupe", group)
                    newest(group)?.let { out.put("beta", rel(it)) }
                }
                if (SiteDev.paired(o.optString("sid"), o.optString("cert")))
                    out.put("devNew", SiteStand.tickets.maxOfOrNull { it.n } ?: 0)
                StandInServer.Answer(200, out.toString())
            }
        }
        StandInServer.serve("pitbox.invalid", "dl/") { call ->
            val r = synchronized(this) { releases.firstOrNull { call.path == "dl/pitbox-${it.lot}.apk" } }
            if (r == null) StandInServer.Answer(404, "{}")
            else StandInServer.Answer(200, r.apk, "application/vnd.android.package-archive")
        }
    }
}
