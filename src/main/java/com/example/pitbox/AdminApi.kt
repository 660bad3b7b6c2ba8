package com.example.pitbox

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Answer of an admin call: the session id and the in-app notices flag, or an error code that
 * DevModeCard turns into a message ("code", "rate", "refused", "offline"; any other is shown as is).
 */
sealed class NfResult {
    data class Ok(val sid: String, val notifInApp: Boolean) : NfResult()
    data class Err(val code: String) : NfResult()
}

/** Pairing with the admin server, through the site's API. Each call runs on Dispatchers.IO. */
object AdminApi {
    private const val API = "api/dev.php"

    suspend fun nfPair(code: String, name: String, cert: String): NfResult =
        call("appairer", "") { put("code", code); put("nom", name); put("cert", cert) }

    suspend fun nfSetNotif(sid: String, on: Boolean, cert: String): NfResult =
        call("notif", sid) { put("sid", sid); put("notif", on); put("cert", cert) }

    suspend fun nfUnpair(sid: String, cert: String): NfResult =
        call("desappairer", sid) { put("sid", sid); put("cert", cert) }

    private suspend fun call(a: String, sid: String, extra: JSONObject.() -> Unit): NfResult =
        withContext(Dispatchers.IO) {
            val r = runCatching { sitePost(API, JSONObject().put("a", a).apply(extra)) }.getOrElse {
                RunLog.w("dev", "Serveur d'administration : $a → ${it.javaClass.simpleName}")
                return@withContext NfResult.Err("offline")
            }
            RunLog.i("dev", "Serveur d'administration : $a → ${r.code}")
            val o = r.json
            // A session id the answer leaves out is the one sent.
            if (r.code == 200 && o != null) NfResult.Ok(o.optString("sid").ifEmpty { sid }, o.optBoolean("notif"))
            else NfResult.Err(o?.optString("err")?.ifEmpty { null } ?: when (r.code) {
                429 -> "rate"
                401, 403 -> "refused"
                400, 404 -> "code"
                else -> "offline"
            })
        }
}

/** An answer of the site's API: HTTP code, the body as JSON (null if it is none), the server's Date (0 if none). */
internal class SiteReply(val code: Int, val json: JSONObject?, val date: Long)

/** One JSON POST to the site's API. Network errors throw to the caller. */
internal fun sitePost(path: String, body: JSONObject): SiteReply {
    val c = (URL(Site.url(path)).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000; readTimeout = 60_000; requestMethod = "POST"
        doOutput = true; useCaches = false
        setRequestProperty("Content-Type", "application/json; charset=utf-8")
        setRequestProperty("X-PitBox-Key", "")
    }
    return try {
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = c.responseCode
        // Non-2xx answers are read from errorStream, which may be null.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
        SiteReply(code, runCatching { JSONObject(text) }.getOrNull(), c.date)
    } finally {
        c.disconnect()
    }
}
