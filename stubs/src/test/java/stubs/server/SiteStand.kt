package stubs.server

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the site's stand (api/stand.php): messages sent from the phones to the team (bug, idea, question,
 * with the technical details and log if sent), kept in memory as numbered tickets that the Dev tab's feedback pane
 * handles (SiteDev), and the team's replies handed back to the phone that wrote. Also the technical share
 * (api/appareil.php): device reports kept as sent.
 */
object SiteStand {
    class Ticket(val n: Int, val from: String, val type: String, val text: String, val log: String, val lot: String,
                 val date: String) {
        var etat = "nouveau"; var statut = ""; var lotRegle = ""; var reponse = ""; var replies = 0
    }

    val tickets = mutableListOf<Ticket>()
    /** Device reports received: kind, model, info as sent. */
    val devices = mutableListOf<JSONObject>()

    /** Serves its paths, from a fresh state: each test starts on an empty site. */
    fun start() {
        synchronized(this) { tickets.clear(); devices.clear() }
        StandInServer.serve("pitbox.invalid", "api/stand.php") { call ->
            val o = JSONObject(call.text)
            synchronized(this) { answer(o) }
        }
        StandInServer.serve("pitbox.invalid", "api/appareil.php") { call ->
            val o = JSONObject(call.text)
            if (o.optString("kind").isBlank() || o.optString("model").isBlank()) StandInServer.Answer(400, "{}")
            else { synchronized(this) { devices += o }; StandInServer.Answer(200, "{\"ok\":true}") }
        }
    }

    private fun answer(o: JSONObject): StandInServer.Answer {
        val id = o.optString("id").ifEmpty { return StandInServer.Answer(400, "{}") }
        return when (o.optString("a")) {
            "send" -> {
                val text = o.optString("text").ifBlank { return StandInServer.Answer(400, "{}") }
                val t = Ticket((tickets.maxOfOrNull { it.n } ?: 0) + 1, id, o.optString("kind"), text,
                    o.optString("log"), o.optString("lot"), LocalDateTime.now().withNano(0).toString())
                tickets += t
                StandInServer.Answer(200, JSONObject().put("ok", true).put("n", t.n).toString())
            }
            "replies" -> StandInServer.Answer(200, JSONObject().put("replies", JSONArray(
                tickets.filter { it.from == id && it.reponse.isNotBlank() }.map {
                    JSONObject().put("id", "${it.n}.${it.replies}").put("text", it.reponse)
                        .put("origDate", it.date).put("origDebut", it.text.take(80))
                })).toString())
            else -> StandInServer.Answer(400, "{}")
        }
    }
}
