/*
 * Serves two JSON POST endpoints from process memory: api/dev.php turns a one-time code into a
 * random session id tied to the phone's cert, and api/retours.php answers only a matching sid and
 * cert, then reads and edits the ticket list owned by SiteStand while holding SiteStand's lock.
 * Codes, sessions and canned replies are wiped whenever start runs.
 */
package stubs.server

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the site's admin side: pairing a developer's phone (api/dev.php: codes made by the admin with
 * [newCode], session ids, in-app notices) and the feedback tickets of the stand (api/retours.php: paged list,
 * detail with the log, state, status and reply, canned replies), all in memory, with SiteStand's tickets.
 */
object SiteDev {
    private class Session(val name: String, val cert: String, var notif: Boolean)

    private val codes = mutableSetOf<String>()
    private val sessions = HashMap<String, Session>()
    private val models = mutableListOf<JSONObject>()
    private val rnd = SecureRandom()
    private const val PAGE = 20

    /** A one-time pairing code, as the admin makes one on the site. */
    @Synchronized fun newCode(): String =
        (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("").also { codes += it }

    /** A canned reply, as the admin writes one on the site. */
    @Synchronized fun model(titre: String, texte: String) { models += JSONObject().put("titre", titre).put("texte", texte) }

    /** The session of a paired phone, or null. */
    @Synchronized fun paired(sid: String, cert: String): Boolean = sessions[sid]?.cert == cert

    /** Serves its paths, from a fresh state: each test starts on an empty site. */
    fun start() {
        synchronized(this) { codes.clear(); sessions.clear(); models.clear() }
        StandInServer.serve("pitbox.invalid", "api/dev.php") { call ->
            val o = JSONObject(call.text)
            synchronized(this) { pairing(o) }
        }
        StandInServer.serve("pitbox.invalid", "api/retours.php") { call ->
            val o = JSONObject(call.text)
            if (!paired(o.optString("sid"), o.optString("cert"))) StandInServer.Answer(401, "{\"err\":\"refused\"}")
            else synchronized(SiteStand) { feedback(o) }
        }
    }

    private fun ok(o: JSONObject) = StandInServer.Answer(200, o.toString())

    private fun pairing(o: JSONObject): StandInServer.Answer = when (o.optString("a")) {
        "appairer" -> {
            if (!codes.remove(o.optString("code"))) StandInServer.Answer(404, "{\"err\":\"code\"}")
            else {
                val sid = ByteArray(12).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
                sessions[sid] = Session(o.optString("nom"), o.optString("cert"), false)
                ok(JSONObject().put("sid", sid).put("notif", false))
            }
        }
        "notif" -> sessions[o.optString("sid")]?.takeIf { it.cert == o.optString("cert") }
            ?.let { it.notif = o.optBoolean("notif"); ok(JSONObject().put("sid", o.optString("sid")).put("notif", it.notif)) }
            ?: StandInServer.Answer(401, "{\"err\":\"refused\"}")
        "desappairer" -> ok(JSONObject().put("ok", sessions.remove(o.optString("sid")) != null))
        else -> StandInServer.Answer(400, "{}")
    }

    private fun feedback(o: JSONObject): StandInServer.Answer {
        val all = SiteStand.tickets
        val t = all.firstOrNull { it.n == o.optInt("n") }
        return when (o.optString("a")) {
            "liste" -> {
                val after = o.optString("apres").toIntOrNull() ?: Int.MAX_VALUE
                val f = o.optString("filtre")
                val list = all.filter { it.n < after && (f.isEmpty() || it.type == f) }.sortedByDescending { it.n }
                val page = list.take(PAGE)
                ok(JSONObject().put("items", JSONArray(page.map {
                    JSONObject().put("n", it.n).put("type", it.type).put("date", it.date).put("debut", it.text.take(80))
                        .put("lot", it.lot).put("lotRegle", it.lotRegle).put("etat", it.etat).put("statut", it.statut)
                        .put("journal", it.log.isNotEmpty()).put("capture", false)
                })).put("suite", if (list.size > PAGE) page.last().n.toString() else JSONObject.NULL))
            }
            "detail" -> t?.let {
                ok(JSONObject().put("n", it.n).put("type", it.type).put("lot", it.lot).put("lotRegle", it.lotRegle)
                    .put("etat", it.etat).put("statut", it.statut).put("texte", it.text).put("reponse", it.reponse)
                    .put("journal", if (o.optString("avec") == "journal") it.log else ""))
            } ?: StandInServer.Answer(404, "{}")
            "modeles" -> ok(JSONObject().put("modeles", JSONArray(models)))
            "statut" -> t?.let { it.statut = o.optString("statut"); ok(JSONObject().put("ok", true)) }
                ?: StandInServer.Answer(404, "{}")
            "etat" -> t?.let {
                it.etat = o.optString("etat"); it.lotRegle = o.optString("lot")
                ok(JSONObject().put("ok", true))
            } ?: StandInServer.Answer(404, "{}")
            "reponse" -> t?.let {
                it.reponse = o.optString("texte"); it.replies++
                if (it.type == "question") it.etat = "repondu"
                ok(JSONObject().put("ok", true))
            } ?: StandInServer.Answer(404, "{}")
            else -> StandInServer.Answer(400, "{}")
        }
    }
}
