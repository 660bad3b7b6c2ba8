package com.example.pitbox

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The stand: messages sent to the team (bug, idea, question) and their replies. This phone is known there only by a
 * random id made once. One JSON POST per action, to "api/stand.php".
 */
object Stand {

    /** A reply from the stand to one of my messages. */
    data class Reply(val id: String, val text: String, val origDate: String, val origDebut: String)

    /** The reply shown by StandReplyHost; null = none. */
    val reply = mutableStateOf<Reply?>(null)

    /** This phone's anonymous id on the stand. */
    val id: String
        get() = Prefs.str("stand_id").ifEmpty {
            ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                .also { Prefs.putStr("stand_id", it) }
        }

    /** One POST; the HTTP code and the body (empty on failure), code 0 offline. */
    private fun post(body: JSONObject): Pair<Int, String> = runCatching {
        val r = sitePost("api/stand.php", body)
        r.code to (r.json?.toString() ?: "")
    }.getOrElse { 0 to "" }

    /** Sends a message, with the technical details if allowed and the anonymised log if asked; the HTTP code. */
    fun send(ctx: Context, kind: String, text: String, sendLog: Boolean): Int {
        val body = JSONObject().put("a", "send").put("id", id).put("lot", BuildInfo.LOT)
            .put("kind", kind).put("text", text.take(4000))
        if (Prefs.standDetails) body.put("details", JSONObject()
            .put("version", runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "")
            .put("android", Build.VERSION.RELEASE ?: "").put("model", Build.MODEL ?: ""))
        if (sendLog) runCatching { LogAnon.build(ctx, 1, false).readText().takeLast(200_000) }
            .getOrNull()?.let { body.put("log", it) }
        val (code, _) = post(body)
        RunLog.i("stand", "Message ($kind) " + if (code == 200) "envoyé" else "pas envoyé : $code")
        return code
    }

    /** An HTTP code as the outcome the screens show: "ok", "refused", "rate" or "fail". */
    fun outcome(code: Int): String = when (code) {
        200 -> "ok"
        401, 403 -> "refused"
        429 -> "rate"
        else -> "fail"
    }

    /** Looks for replies not seen yet and shows the oldest. */
    fun check(ctx: Context) {
        PitBoxApp.scope.launch(Dispatchers.IO) {
            val (code, s) = post(JSONObject().put("a", "replies").put("id", id))
            if (code != 200) return@launch
            val a = runCatching { JSONObject(s).optJSONArray("replies") }.getOrNull() ?: return@launch
            val seen = seen()
            val r = (0 until a.length()).map { a.getJSONObject(it) }
                .map { Reply(it.optString("id"), it.optString("text"), it.optString("origDate"), it.optString("origDebut")) }
                .firstOrNull { it.id.isNotBlank() && it.text.isNotBlank() && it.id !in seen } ?: return@launch
            withContext(Dispatchers.Main) { if (reply.value == null) reply.value = r }
        }
    }

    private fun seen(): List<String> = Prefs.str("stand_seen").split(',').filter { it.isNotBlank() }

    fun markSeen(id: String) {
        Prefs.putStr("stand_seen", (seen() - id + id).takeLast(100).joinToString(","))
    }

    /** Date and time of the original message (epoch ms or ISO date-time), null if unreadable. */
    fun origWhen(origDate: String): Pair<String, String>? = runCatching {
        val t = origDate.toLongOrNull()?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDateTime() }
            ?: LocalDateTime.parse(origDate.trim().replace(' ', 'T').take(19))
        t.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) to t.format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrNull()
}
