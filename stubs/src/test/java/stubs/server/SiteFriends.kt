/*
 * Serves api/amis.php from process memory under one lock: register creates an account, or updates
 * it only with the token it was first made with, and every other action needs that same id and
 * token. A send keeps one blob with a wrapped key per recipient, limited to the sender's friends
 * that have a key, and counts against quota, which a test may change.
 */
package stubs.server

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the site's friends space (api/amis.php): one JSON POST per action ("a"), each with the box id and
 * token that the phone made. Keeps accounts (public key, nickname, friend code), friendships, and the encrypted
 * days sent, with the key wrapped for each recipient; the blobs stay opaque. "get" answers a blob's raw bytes.
 */
object SiteFriends {
    private class Account(val box: String, val token: String, var pub: String, var pseudo: String, var code: String,
                          val friends: MutableSet<String> = LinkedHashSet())
    private class Sent(val sid: String, val from: String, val keys: MutableMap<String, String>, val blob: ByteArray,
                       val created: Long)

    /** Bytes each account may keep online; a day bigger than what is left answers "quota". */
    var quota = 25L * 1024 * 1024
    private val accounts = LinkedHashMap<String, Account>()
    private val sent = LinkedHashMap<String, Sent>()
    private val rnd = SecureRandom()

    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun newCode(): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        fun part(n: Int) = (1..n).map { abc[rnd.nextInt(abc.length)] }.joinToString("")
        return "PB-${part(4)}-${part(2)}"
    }

    fun start() = StandInServer.serve("pitbox.invalid", "api/amis.php") { call ->
        val o = JSONObject(call.text)
        synchronized(this) { answer(o) }
    }

    private fun json(o: JSONObject) = StandInServer.Answer(200, o.toString())

    private fun answer(o: JSONObject): StandInServer.Answer {
        val box = o.optString("id")
        val token = o.optString("token")
        if (!box.matches(Regex("^[0-9a-f]{16}$")) || token.isEmpty()) return StandInServer.Answer(400, "{}")
        if (o.optString("a") == "register") {
            val a = accounts.getOrPut(box) { Account(box, token, "", "", newCode()) }
            if (a.token != token) return StandInServer.Answer(403, "{}")
            a.pub = o.optString("pub"); a.pseudo = o.optString("pseudo").take(40)
            return json(JSONObject().put("ok", true))
        }
        val me = accounts[box]?.takeIf { it.token == token } ?: return StandInServer.Answer(403, "{}")
        fun used(b: String) = sent.values.filter { it.from == b }.sumOf { it.blob.size.toLong() }
        return when (o.optString("a")) {
            "state" -> json(JSONObject().put("code", me.code)
                .put("friends", JSONArray(me.friends.mapNotNull { accounts[it] }.map {
                    JSONObject().put("box", it.box).put("pseudo", it.pseudo).put("pub", it.pub)
                }))
                .put("inbox", JSONArray(sent.values.filter { box in it.keys }.map {
                    JSONObject().put("sid", it.sid).put("from", it.from).put("pseudo", accounts[it.from]?.pseudo ?: "")
                        .put("size", it.blob.size).put("created", it.created).put("key", it.keys[box])
                }))
                .put("mine", JSONArray(sent.values.filter { it.from == box }.map {
                    JSONObject().put("sid", it.sid).put("to", JSONArray(it.keys.keys.toList()))
                        .put("size", it.blob.size).put("created", it.created)
                }))
                .put("used", used(box)).put("quota", quota))
            "code_new" -> { me.code = newCode(); json(JSONObject().put("code", me.code)) }
            "pseudo" -> { me.pseudo = o.optString("pseudo").take(40); json(JSONObject().put("ok", true)) }
            "add" -> {
                val f = accounts.values.firstOrNull { it.code == o.optString("code") && it.box != box }
                    ?: return json(JSONObject().put("ok", false))
                me.friends += f.box; f.friends += box
                json(JSONObject().put("ok", true).put("pseudo", f.pseudo))
            }
            "unfriend" -> {
                val f = o.optString("box")
                me.friends -= f; accounts[f]?.friends?.remove(box)
                json(JSONObject().put("ok", true))
            }
            "send" -> {
                val to = o.optJSONArray("to") ?: JSONArray()
                val keys = o.optJSONObject("keys") ?: JSONObject()
                val blob = Base64.getDecoder().decode(o.optString("blob"))
                val ok = (0 until to.length()).map { to.getString(it) }.filter { it in me.friends && keys.has(it) }
                when {
                    ok.isEmpty() -> json(JSONObject().put("res", "failed"))
                    used(box) + blob.size > quota -> json(JSONObject().put("res", "quota"))
                    else -> {
                        val sid = hex(10)
                        sent[sid] = Sent(sid, box, ok.associateWith { keys.getString(it) }.toMutableMap(), blob,
                            System.currentTimeMillis() / 1000)
                        json(JSONObject().put("res", "ok").put("sid", sid))
                    }
                }
            }
            "get" -> {
                // A blob is served to any of its recipients and to its sender.
                val s = sent[o.optString("sid")]?.takeIf { box in it.keys || it.from == box }
                    ?: return StandInServer.Answer(404, "{}")
                StandInServer.Answer(200, s.blob, "application/octet-stream")
            }
            "unshare" -> {
                val s = sent[o.optString("sid")]
                if (s != null && s.from == box) sent.remove(s.sid)
                json(JSONObject().put("ok", s != null))
            }
            else -> StandInServer.Answer(400, "{}")
        }
    }
}
