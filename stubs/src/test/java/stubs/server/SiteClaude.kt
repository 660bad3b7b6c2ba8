package stubs.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Stand-in for the site's assistant proxy for testers (pitbox.invalid/api/claude.php, the site's address under
 * test). A phone with the « Testeur Claude Coach » role and no key of its own posts its Messages request there,
 * without a key; the site forwards it with the site's own key to the assistant (here [Assistant], the same logic),
 * takes the reply's cost at the model's price from that tester's budget and sends back what is left in the
 * X-PitBox-Left header. The app sends no tester id, so testers are told apart by the caller's address.
 * Errors as the app reads them: 403 {"error":{"type":"pitbox"}} for a caller without the role, 402 once the budget
 * is spent, 429 {"error":{"type":"pitbox"}} while another request of the same tester runs, 502 when the assistant
 * refuses the site (overloaded, key, credit); a request the assistant finds malformed comes back as it answered.
 */
object SiteClaude {

    private const val SITE_KEY = "pitbox-site-key"

    private class Tester(val cap: Double, @Volatile var left: Double) { val busy = AtomicBoolean() }

    private val testers = ConcurrentHashMap<String, Tester>()

    /** Gives the role to the caller at [from] with [leftUsd] of budget. */
    fun tester(leftUsd: Double, from: String = "127.0.0.1") {
        testers[from] = Tester(leftUsd, leftUsd)
        start()
    }

    /** Takes the role from the caller at [from]. */
    fun drop(from: String = "127.0.0.1") { testers.remove(from) }

    /** The role of the caller at [from] as the site's hello gives it (on, cap, left); null without the role. */
    fun role(from: String): JSONObject? =
        testers[from]?.let { JSONObject().put("on", true).put("cap", it.cap).put("left", it.left) }

    /** Budget left of the caller at [from]. */
    fun left(from: String = "127.0.0.1"): Double = testers[from]?.left ?: 0.0

    fun start() {
        if (Assistant.credit(SITE_KEY) <= 0.0) Assistant.key(SITE_KEY, 1000.0)
        StandInServer.serve("pitbox.invalid", "api/claude.php") { c ->
            val t = testers[c.ex.remoteAddress.address.hostAddress]
            when {
                c.method != "POST" -> ours(405, "POST seulement")
                t == null -> ours(403, "Pas de rôle testeur")
                t.left <= 0.0 -> left(StandInServer.Answer(402, ours("Budget épuisé")), 0.0)
                !t.busy.compareAndSet(false, true) -> ours(429, "Une question à la fois")
                else -> try { forward(c, t) } finally { t.busy.set(false) }
            }
        }
    }

    private fun ours(msg: String) = JSONObject().put("error", JSONObject().put("type", "pitbox").put("message", msg)).toString()
    private fun ours(code: Int, msg: String) = StandInServer.Answer(code, ours(msg))

    private fun left(a: StandInServer.Answer, v: Double) =
        StandInServer.Answer(a.code, a.body, a.type, a.headers + ("X-PitBox-Left" to "%.4f".format(java.util.Locale.ROOT, v)))

    private fun forward(c: StandInServer.Call, t: Tester): StandInServer.Answer {
        val body = c.text
        val a = Assistant.answer(SITE_KEY, c.header("anthropic-version"), body)
        if (a.code != 200) {
            val upstream = a.code >= 500 || a.code == 401 || String(a.body).contains("credit balance")
            return left(if (upstream) ours(502, "L'assistant ne répond pas") else a, t.left)
        }
        val model = runCatching { JSONObject(body).optString("model") }.getOrDefault("")
        val usage = JSONObject(String(a.body)).optJSONObject("usage") ?: JSONObject()
        t.left = (t.left - Assistant.cost(model, usage)).coerceAtLeast(0.0)
        return left(a, t.left)
    }
}
