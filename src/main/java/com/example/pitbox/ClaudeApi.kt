package com.example.pitbox

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Appel de l'assistant (API Messages) : avec la clé du pilote, ou par le site en mode
 * « Testeur Claude Coach » (sans clé propre). Compte le coût de chaque réponse.
 */
object ClaudeApi {

    /** Prices are dollars per million tokens, the defaults of [Prefs.claudePrice]. */
    data class Model(val id: String, val name: String, val inUsd: Double, val outUsd: Double)

    /** The first model is the default one. */
    val MODELS = listOf(
        Model("claude-sonnet-4-5", "Sonnet 4.5", 3.0, 15.0),
        Model("claude-haiku-4-5", "Haiku 4.5", 1.0, 5.0),
        Model("claude-opus-4-1", "Opus 4.1", 15.0, 75.0),
    )

    /** An unknown id falls back to the default model. */
    fun model(id: String): Model = MODELS.firstOrNull { it.id == id } ?: MODELS.first()

    /** sources: (title, url) of the pages the reply cites. */
    data class Reply(val text: String, val costUsd: Double, val cut: Boolean,
                     val searches: Int, val sources: List<Pair<String, String>>)

    sealed class Result {
        data class Ok(val reply: Reply) : Result()
        /** kind: nokey, key, balance, budget, rate, busy, net, nosearch, tester_*, other. */
        data class Err(val kind: String) : Result()
    }

    private const val URL = "https://api.anthropic.com/v1/messages"
    private const val VERSION = "2023-06-01"
    /** Each web search is billed 10 $ per thousand. */
    private const val SEARCH_USD = 0.01
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // Web searches can make a reply take well over a minute.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Message du pilote portant un fichier (PDF ou image en base64) suivi de la consigne. */
    fun userWithFile(mime: String, b64: String, prompt: String): JSONObject {
        val file = JSONObject()
            .put("type", if (mime == "application/pdf") "document" else "image")
            .put("source", JSONObject().put("type", "base64").put("media_type", mime).put("data", b64))
        return JSONObject().put("role", "user")
            .put("content", JSONArray().put(file).put(JSONObject().put("type", "text").put("text", prompt)))
    }

    /** Historique (rôle, texte) → messages de l'API. */
    suspend fun ask(ctx: Context, system: String, brief: String, messages: List<Pair<String, String>>,
                    maxTokens: Int = 1024, max: Int = 0): Result =
        ask(ctx, system, brief, JSONArray(messages.map { (role, text) ->
            JSONObject().put("role", role).put("content", text) }), maxTokens, max)

    /**
     * [system] : la consigne ; [brief] : le contexte (journée, carnet…) ajouté à la consigne ;
     * [max] > 0 autorise au plus [max] recherches web.
     */
    suspend fun ask(ctx: Context, system: String, brief: String, messages: JSONArray,
                    maxTokens: Int = 1024, max: Int = 0): Result = withContext(Dispatchers.IO) {
        val key = Prefs.claudeKey
        val site = ClaudeTester.useSite(key, ClaudeTester.on)
        if (key.isBlank() && !site) return@withContext Result.Err("nokey")
        // The day budget is the one set for the automatic mode; the tester's budget is kept by the site.
        if (!site && Prefs.claudeAuto && Prefs.claudeDaySpent >= Prefs.claudeDayBudget)
            return@withContext Result.Err("budget")
        val model = model(Prefs.claudeModel)
        val body = JSONObject().put("model", model.id).put("max_tokens", maxTokens)
            .put("system", if (brief.isBlank()) system else "$system\n\n$brief")
            .put("messages", messages)
        if (max > 0) body.put("tools", JSONArray().put(JSONObject()
            .put("type", "web_search_20250305").put("name", "web_search").put("max_uses", max)))
        val req = Request.Builder()
            .url(if (site) Site.url(ClaudeTester.API) else ServerAddress.of(URL))
            .header("anthropic-version", VERSION)
            .apply { if (!site) header("x-api-key", key) }
            .post(body.toString().toRequestBody(JSON_TYPE))
            .build()
        try {
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (site) ClaudeTester.leftFrom(resp.header(ClaudeTester.LEFT_HEADER))?.let { ClaudeTester.setLeft(it) }
                if (!resp.isSuccessful) {
                    val kind = (if (site) ClaudeTester.siteError(resp.code, text) else null)
                        ?: errorKind(resp.code, text, max > 0)
                    if (kind == "tester_off") ClaudeTester.dropped()
                    RunLog.w("claude", "Réponse refusée : HTTP ${resp.code} ($kind)")
                    return@withContext Result.Err(kind)
                }
                val reply = reply(JSONObject(text), model)
                // Only the pilot's own credit is counted here; the tester's is spent on the site.
                if (!site) ClaudeBudget.add(ctx, reply.costUsd)
                RunLog.i("claude", "Réponse ${model.name} : ${"%.4f".format(reply.costUsd)} $" +
                    (if (reply.searches > 0) ", ${reply.searches} recherche(s) web" else "") +
                    (if (reply.cut) ", coupée" else ""))
                Result.Ok(reply)
            }
        } catch (e: IOException) {
            RunLog.w("claude", "Assistant injoignable : ${e.javaClass.simpleName}")
            Result.Err("net")
        } catch (e: Exception) {
            RunLog.w("claude", "Réponse illisible : ${e.javaClass.simpleName}")
            Result.Err("other")
        }
    }

    /** Texte (blocs text mis bout à bout), coût, coupure, recherches web et pages citées. */
    private fun reply(o: JSONObject, model: Model): Reply {
        val sb = StringBuilder()
        val sources = LinkedHashMap<String, String>()   // url → title
        val content = o.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val b = content.optJSONObject(i) ?: continue
            if (b.optString("type") != "text") continue
            sb.append(b.optString("text"))
            val cites = b.optJSONArray("citations") ?: continue
            for (j in 0 until cites.length()) {
                val c = cites.optJSONObject(j) ?: continue
                val url = c.optString("url")
                if (url.isNotEmpty() && url !in sources) sources[url] = c.optString("title")
            }
        }
        val usage = o.optJSONObject("usage") ?: JSONObject()
        val searches = usage.optJSONObject("server_tool_use")?.optInt("web_search_requests") ?: 0
        val cost = usage.optLong("input_tokens") * Prefs.claudePrice(model.id, false) / 1e6 +
            usage.optLong("output_tokens") * Prefs.claudePrice(model.id, true) / 1e6 +
            searches * SEARCH_USD
        return Reply(sb.toString().trim(), cost, o.optString("stop_reason") == "max_tokens",
            searches, sources.map { (url, title) -> title to url })
    }

    /** Code HTTP et corps d'erreur de l'API → genre d'erreur affiché par claudeError. */
    private fun errorKind(code: Int, body: String, search: Boolean): String {
        val msg = runCatching { JSONObject(body).optJSONObject("error")?.optString("message") }
            .getOrNull().orEmpty().lowercase()
        return when {
            code == 401 || code == 403 -> "key"
            code == 400 && "credit balance" in msg -> "balance"
            code == 400 && search && ("web_search" in msg || "web search" in msg) -> "nosearch"
            code == 429 -> "rate"
            code >= 500 -> "busy"
            else -> "other"
        }
    }
}
