package stubs.server

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.InflaterInputStream
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stand-in for the assistant's Messages API (https://api.anthropic.com/v1/messages), as the app's ClaudeApi sends
 * and reads it. The keys it knows and each key's credit (USD) are set by the test ([key]). Each request is checked
 * (x-api-key, anthropic-version, model, max_tokens, messages), its tokens are counted from its text (about four
 * characters a token; image and PDF blocks are not counted), the cost at the model's price is taken from the key's
 * credit, and the reply is worked out from what the request carries: its text, and the text of its photos (read
 * from their pixels by Debian's OCR, tesseract) and PDFs (the strings that their content streams show, plain or
 * FlateDecode), which counts as written; a block's kind is told from its bytes (%PDF, else an image):
 * - a system line « Réponds seulement : X » is answered X;
 * - a photo or PDF that carries no text at all is answered, as the assistant would, that nothing could be read
 *   (a plain sentence without JSON, which the callers show as their « nothing read » message);
 * - a user text holding a JSON template (the last such) is answered with that template filled from the facts: the
 *   rest of what was sent (the system text with the day's context, the other turns, the files' text), never from
 *   the template's own example values. Rows with a "time" become one row per « HH:MM label » written, "points" one
 *   point per line « N tr/min X Nm Y ch » (or kW, × 1.36), "HH:MM" the latest time written, "AAAA-MM-JJ" the first
 *   date written, a list of "..." the lines that name an access (portail, code, parking…), a value "a|b|c" the
 *   choice that the facts name (a row's kind: the one its label names, else the last), any other field the value
 *   of a line « name: value » naming it by its key or its French name (montant, fournisseur, litres…), a number
 *   as a number; a field that the facts don't give is "" (a text) or null, a list item or object given nothing
 *   is left out (null);
 * - otherwise a plain reply quoting the last user message (and the day line of the context, when one was sent),
 *   ending with a line « CHOIX: a | b » when that message is a question « a ou b ? ».
 * It can't search the web: with the web_search tool it counts one search and cites the addresses (http…) written
 * in the request.
 * A reply longer than max_tokens is cut (stop_reason max_tokens). Errors as the API answers them: 401 for an
 * unknown key, 400 « credit balance is too low » once the credit is spent, 400 naming web_search when the key's
 * web search is off, 529 overloaded_error while [overloaded] is set, 404 for an unknown model, 400 for a request
 * it can't read.
 */
object Assistant {

    class Account(@Volatile var credit: Double, @Volatile var web: Boolean)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val ids = AtomicInteger()

    /** While set, every request is answered 529 overloaded_error. */
    @Volatile var overloaded = false

    /** USD per million tokens (input, output) of the models the API serves. */
    private val PRICES = mapOf(
        "claude-sonnet-4-5" to (3.0 to 15.0),
        "claude-haiku-4-5" to (1.0 to 5.0),
        "claude-opus-4-1" to (15.0 to 75.0),
    )
    private const val SEARCH_USD = 0.01

    /** Opens an account for [key] with [creditUsd] of credit; [web] = web search allowed. */
    fun key(key: String, creditUsd: Double = 5.0, web: Boolean = true) {
        accounts[key] = Account(creditUsd, web)
        start()
    }

    /** Credit left on [key]'s account. */
    fun credit(key: String): Double = accounts[key]?.credit ?: 0.0

    fun start() {
        StandInServer.serve("api.anthropic.com", "v1/messages") { c ->
            if (c.method != "POST") error(405, "invalid_request_error", "Method not allowed")
            else answer(c.header("x-api-key"), c.header("anthropic-version"), c.text)
        }
    }

    private fun error(code: Int, type: String, msg: String) = StandInServer.Answer(code,
        JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", msg)).toString())

    /** Cost in USD of an answer's usage for [model]. */
    fun cost(model: String, usage: JSONObject): Double {
        val (pin, pout) = PRICES[model] ?: return 0.0
        return usage.optLong("input_tokens") * pin / 1e6 + usage.optLong("output_tokens") * pout / 1e6 +
            (usage.optJSONObject("server_tool_use")?.optInt("web_search_requests") ?: 0) * SEARCH_USD
    }

    private fun tokens(s: String): Int = ceil(s.length / 4.0).toInt()

    /** One Messages request made with [key]: the API's answer. The site's tester proxy forwards here too. */
    fun answer(key: String?, version: String?, body: String): StandInServer.Answer {
        if (version.isNullOrBlank()) return error(400, "invalid_request_error", "anthropic-version: header is required")
        val account = key?.let { accounts[it] }
            ?: return error(401, "authentication_error", "invalid x-api-key")
        val req = runCatching { JSONObject(body) }.getOrNull()
            ?: return error(400, "invalid_request_error", "The request body is not valid JSON")
        val model = req.optString("model")
        if (model !in PRICES) return error(404, "not_found_error", "model: $model")
        val maxTokens = req.optInt("max_tokens", 0)
        if (maxTokens < 1) return error(400, "invalid_request_error", "max_tokens: field required")
        val messages = req.optJSONArray("messages") ?: JSONArray()
        if (messages.length() == 0 || messages.optJSONObject(0)?.optString("role") != "user")
            return error(400, "invalid_request_error", "messages: the first message must use the \"user\" role")
        val tool = req.optJSONArray("tools")?.let { t -> (0 until t.length()).mapNotNull { t.optJSONObject(it) } }
            ?.firstOrNull { it.optString("name") == "web_search" }
        if (tool != null && !account.web)
            return error(400, "invalid_request_error", "web_search tool is not enabled for this organization")
        if (overloaded) return error(529, "overloaded_error", "Overloaded")
        if (account.credit <= 0.0) return error(400, "invalid_request_error",
            "Your credit balance is too low to access the Anthropic API. Please go to Plans & Billing to upgrade or purchase credits.")

        val system = req.optString("system")
        val turns = (0 until messages.length()).map { i ->
            val m = messages.getJSONObject(i)
            m.optString("role") to texts(m.opt("content"))
        }
        val files = (0 until messages.length()).flatMap { files(messages.getJSONObject(it).opt("content")) }
        val sent = (listOf(system) + turns.map { it.second }).joinToString("\n")

        val searches = if (tool != null) minOf(1, tool.optInt("max_uses", 1)) else 0
        val cites = if (searches > 0) Regex("""https?://[^\s"'»)]+""").findAll(sent).map { it.value }.distinct().toList()
            else emptyList()
        var text = reply(system, turns, files)
        val out = tokens(text)
        val cut = out > maxTokens
        if (cut) text = text.take(maxTokens * 4)
        val block = JSONObject().put("type", "text").put("text", text)
        if (cites.isNotEmpty()) block.put("citations", JSONArray(cites.map { u ->
            JSONObject().put("type", "web_search_result_location").put("url", u)
                .put("title", u.substringAfter("://").substringBefore('/')).put("cited_text", "")
        }))
        val usage = JSONObject().put("input_tokens", tokens(sent)).put("output_tokens", minOf(out, maxTokens))
        if (searches > 0) usage.put("server_tool_use", JSONObject().put("web_search_requests", searches))
        account.credit -= cost(model, usage)
        return StandInServer.Answer(200, JSONObject()
            .put("id", "msg_standin_${ids.incrementAndGet()}").put("type", "message").put("role", "assistant")
            .put("model", model).put("content", JSONArray().put(block))
            .put("stop_reason", if (cut) "max_tokens" else "end_turn").put("stop_sequence", JSONObject.NULL)
            .put("usage", usage).toString())
    }

    /** The text blocks of a message's content (a string, or blocks). */
    private fun texts(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
        else -> ""
    }

    /** The text that each image or document block of a message's content carries ("" when none). */
    private fun files(content: Any?): List<String> = (content as? JSONArray)?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { it.optString("type") in setOf("image", "document") }
            .map { b -> runCatching { Base64.getDecoder().decode(b.getJSONObject("source").getString("data")) }.getOrNull()
                ?.let { if (String(it, 0, minOf(4, it.size), Charsets.ISO_8859_1) == "%PDF") pdfText(it) else ocr(it) }.orEmpty().trim() }
    }.orEmpty()

    /** A photo's text, read from its pixels by tesseract. */
    private fun ocr(image: ByteArray): String {
        val p = ProcessBuilder("tesseract", "stdin", "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        p.outputStream.use { it.write(image) }
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    /** A PDF's text: the strings shown (Tj, TJ) by its content streams, plain or FlateDecode, one line a show. */
    private fun pdfText(pdf: ByteArray): String {
        val all = String(pdf, Charsets.ISO_8859_1)
        return Regex("""(?<!end)stream\r?\n""").findAll(all).mapNotNull { m ->
            val end = all.indexOf("endstream", m.range.last + 1).takeIf { it > 0 } ?: return@mapNotNull null
            val raw = pdf.copyOfRange(m.range.last + 1, end)
            String(runCatching { InflaterInputStream(raw.inputStream()).readBytes() }.getOrNull() ?: raw, Charsets.ISO_8859_1)
        }.flatMap { s -> Regex("""\[((?:\((?:\\.|[^\\)])*\)|[^\]])*)]\s*TJ|(\((?:\\.|[^\\)])*\))\s*Tj""").findAll(s) }
            .map { op -> Regex("""\(((?:\\.|[^\\)])*)\)""").findAll(op.value).joinToString("") {
                it.groupValues[1].replace(Regex("""\\([()\\])"""), "$1") } }
            .joinToString("\n")
    }

    private fun reply(system: String, turns: List<Pair<String, String>>, files: List<String>): String {
        Regex("""Réponds seulement\s*:\s*(.+)""").find(system)?.let { return it.groupValues[1].trim() }
        if (files.isNotEmpty() && files.all { it.isEmpty() })
            return "Je ne peux pas lire ce document : je n'y trouve aucun texte lisible. Envoie une photo plus nette."
        // the prompt asking for JSON may be followed by fixed turns (a question and its answer)
        val asks = turns.filter { it.first == "user" }.map { it.second }
        val ask = asks.lastOrNull { template(it) != null }
        if (ask != null) {
            // the facts: everything sent but the prompt itself, whose examples are no facts
            val facts = (listOf(system) + turns.map { it.second }.filter { it !== ask } + files).joinToString("\n")
            return fill(template(ask), Facts(facts)).toString()
        }
        val day = system.lines().firstOrNull { it.startsWith("JOURNÉE ") }
        val last = asks.lastOrNull().orEmpty().trim()
        // a question « a ou b ? » gets its short answers, on the CHOIX line the system text asks for
        val choices = last.removeSuffix("?").split(" ou ").map { it.trim() }.filter { it.isNotEmpty() }
            .takeIf { last.endsWith("?") && it.size > 1 }
        return "Tu demandes : « $last »." + (day?.let { "\nContexte reçu : $it." } ?: "") +
            (choices?.let { "\nCHOIX: " + it.joinToString(" | ") } ?: "")
    }

    /** The JSON object a prompt gives as the form of its answer, if any. */
    private fun template(ask: String): JSONObject? {
        val at = ask.indexOf('{')
        return if (at < 0) null else runCatching { JSONTokener(ask.substring(at)).nextValue() as? JSONObject }.getOrNull()
    }

    /** What the request's facts say: its « HH:MM label » lines, dates, access lines, « name: value » lines, points. */
    private class Facts(val text: String) {
        val rows: List<Pair<String, String>> = Regex("""\b([01]?\d|2[0-3])[:h]([0-5]\d)[ \t]+([^\n,;]+)""")
            .findAll(text).map { "%02d:%s".format(it.groupValues[1].toInt(), it.groupValues[2]) to it.groupValues[3].trim() }
            .distinct().toList()
        val date: String? = Regex("""\b\d{4}-\d{2}-\d{2}\b""").find(text)?.value
        val access: List<String> = text.lines().map { it.trim() }
            .filter { l -> ACCESS.any { l.lowercase().contains(it) } }.distinct()
        /** The value of the first line « name: value » naming the field [key] (by its key or its French name). */
        fun named(key: String): String? = Regex("""(?im)^[ \t]*(?:${Regex.escape(key)}|${NAMES[key] ?: key})[ \t]*:[ \t]*(.*\S)""")
            .find(text)?.groupValues?.get(1)
        /** One point per line giving a speed in tr/min and a torque (Nm) or a power (ch, or kW × 1.36). */
        val points: List<JSONObject> = text.lines().mapNotNull { l ->
            fun num(unit: String) = Regex("""(\d+(?:[.,]\d+)?)\s*$unit\b""", RegexOption.IGNORE_CASE).find(l)
                ?.groupValues?.get(1)?.replace(',', '.')?.toDouble()
            val rpm = num("tr/min") ?: return@mapNotNull null
            val nm = num("Nm"); val ch = num("ch") ?: num("kW")?.times(1.36)
            if (nm == null && ch == null) null
            else JSONObject().put("rpm", rpm).put("nm", nm ?: JSONObject.NULL).put("ch", ch ?: JSONObject.NULL)
        }.distinctBy { it.getDouble("rpm") }.sortedBy { it.getDouble("rpm") }
    }

    private val ACCESS = listOf("portail", "code ", "parking", "paddock", "badge")

    /** French names of the templates' fields, as a document writes them before « : ». */
    private val NAMES = mapOf("total" to "montant|total ttc", "amount" to "montant|prix", "vendor" to "fournisseur|vendeur",
        "liters" to "litres", "label" to "libellé|article", "currency" to "devise", "category" to "catégorie")

    private fun given(v: Any?): Boolean = v != null && v != JSONObject.NULL && v != "" && !(v is JSONArray && v.length() == 0)

    /** [t] filled from [f]; [key] names the field it stands in ("" for the whole answer), [row] the row it is part of. */
    private fun fill(t: Any?, f: Facts, key: String = "", row: Pair<String, String>? = null): Any? = when (t) {
        is JSONObject -> JSONObject().also { o ->
            for (k in t.keys()) o.put(k, when {
                row != null && k == "time" -> row.first
                row != null && k == "label" -> row.second
                // a row's kind: the choice its label names, else the last one ("other")
                row != null && '|' in t.optString(k) -> t.getString(k).split('|')
                    .let { ch -> ch.firstOrNull { row.second.lowercase().contains(it) } ?: ch.last() }
                k == "points" && t.opt(k) is JSONArray -> JSONArray(f.points)
                else -> fill(t.opt(k), f, k, row)
            })
        }.let { o -> if (key.isEmpty() || o.keys().asSequence().any { given(o.opt(it)) }) o else JSONObject.NULL }
        is JSONArray -> {
            val first = t.opt(0)
            when {
                first is JSONObject && first.has("time") -> JSONArray(f.rows.map { fill(first, f, key, it) })
                first == "..." -> JSONArray(f.access)
                // one item from the facts, left out when they give it nothing
                else -> JSONArray(listOfNotNull(fill(first, f, key, row).takeIf { given(it) }))
            }
        }
        "HH:MM" -> f.rows.map { it.first }.maxOrNull() ?: JSONObject.NULL
        "AAAA-MM-JJ" -> f.date ?: ""
        is String -> if ('|' in t) t.split('|').firstOrNull { it != "..." && Regex("""\b${Regex.escape(it)}\b""", RegexOption.IGNORE_CASE).containsMatchIn(f.text) } ?: ""
            else f.named(key) ?: ""
        is Number -> f.named(key)?.let { Regex("""-?\d+(?:[.,]\d+)?""").find(it) }?.value?.replace(',', '.')?.toDouble() ?: JSONObject.NULL
        else -> JSONObject.NULL
    }
}
