package com.example.pitbox

import android.content.Context
import android.content.Intent
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversation écrite entre le pilote et Claude, MÉMORISÉE par journée.
 *
 * Les échanges sont stockés par jour dans `filesDir/claude/<dayId>.json`.
 */
object ClaudeChat {

    /**
     * mkdirs runs on every call, so the first save of a day never fails on a missing folder.
     */
    private fun file(ctx: Context, dayId: String): File =
        File(File(ctx.filesDir, "claude").apply { mkdirs() }, "$dayId.json")

    /** Historique mémorisé d'une journée — vide sans plantage s'il n'existe pas encore. */
    fun load(ctx: Context, dayId: String): List<Msg> = try {
        val f = file(ctx, dayId)
        if (!f.exists()) emptyList() else {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Les sources sont mémorisées : l'export les reliste.
                val srcs = o.optJSONArray("sources")?.let { a ->
                    (0 until a.length()).mapNotNull { j ->
                        a.optJSONObject(j)?.let { it.optString("t") to it.optString("u") }
                    }
                } ?: emptyList()
                // Missing fields fall back to "", 0, false or 0.0.
                Msg(o.optString("role"), o.optString("text"), o.optLong("at"),
                    o.optDouble("cost", 0.0), o.optBoolean("cut"), o.optInt("searches"), srcs)
            }
        }
    } catch (e: Exception) {
        RunLog.w("claude", "Discussion illisible : ${e.javaClass.simpleName}")
        emptyList()
    }

    /** Mémorise la discussion de la journée (réécriture complète). */
    fun save(ctx: Context, dayId: String, l: List<Msg>) {
        file(ctx, dayId).writeText(JSONArray(l.map { m ->
            JSONObject().put("role", m.role).put("text", m.text).put("at", m.at)
                .put("cost", m.costUsd).put("cut", m.cut).put("searches", m.searches)
                .put("sources", JSONArray(m.sources.map { (t, u) ->
                    JSONObject().put("t", t).put("u", u) }))
        }).toString())
    }

    /** Libellés de l'export, localisés par l'appelant. */
    class Labels(val head: String, val me: String, val coach: String,
                 val sources: String, val web: String, val choices: String)

    /**
     * Mise en forme pure (testable) d'une discussion : ce qui part hors de l'écran quand le
     * pilote exporte. Chaque message est précédé de son libellé et de son heure, les options
     * de "CHOIX:" sont reprises sur une ligne, les sources de la réponse sont relistées.
     */
    fun exportText(msgs: List<Msg>, l: Labels,
                   zone: ZoneId = ZoneId.systemDefault()): String {
        val hm = DateTimeFormatter.ofPattern("HH:mm")
        val sb = StringBuilder(l.head).append('\n')
        for (m in msgs) {
            var (body, opts) = choices(m.text)
            // A message with neither body nor options is not exported at all, not even its header.
            if (body.isBlank() && opts.isEmpty()) continue
            val time = Instant.ofEpochMilli(m.at).atZone(zone).format(hm)
            sb.append('\n')
                .append(if (m.role == "user") l.me else l.coach).append(" — ").append(time)
            // The web label only marks user messages that triggered at least one search.
            if (m.role == "user" && m.searches > 0) sb.append(" ").append(l.web)
            sb.append('\n')
            // Réponse allégée au texte seul : marqueurs de titre Markdown retirés, gras
            // ramené à un seul astérisque.
            body = body.lines().joinToString("\n") { raw ->
                raw.replace(Regex("""^#{1,6}\s*"""), "")
                    .replace("**", "*").replace("__", "*")
            }.trim()
            if (body.isNotEmpty()) sb.append(body).append('\n')
            if (opts.isNotEmpty()) sb.append(l.choices).append(' ')
                .append(opts.joinToString(" / ")).append('\n')
            if (m.sources.isNotEmpty()) {
                sb.append(l.sources).append('\n')
                // A blank title falls back to the URL itself, giving "- u : u".
                for ((t, u) in m.sources) sb.append("- ").append(t.ifBlank { u })
                    .append(" : ").append(u).append('\n')
            }
        }
        sb.append("\n— PitBox")
        return sb.toString()
    }

    /** Partage la discussion en texte par le panneau de partage Android. */
    fun share(ctx: Context, dayId: String, msgs: List<Msg>) {
        val t = AppLocale.wrap(ctx)
        val d = Repo.day(dayId)
        // A null or blank track or date is dropped. With neither, the header gets an empty context
        // line.
        val ctxLine = listOfNotNull(d?.track?.ifBlank { null },
            d?.date?.ifBlank { null }?.prettyDate()).joinToString(" · ")
        val head = t.getString(R.string.cl_export_head, ctxLine)
        val labels = Labels(head,
            t.getString(R.string.cl_export_me), t.getString(R.string.cl_export_coach),
            t.getString(R.string.cl_web_sources), t.getString(R.string.cl_export_web),
            t.getString(R.string.cl_export_choices))
        val txt = exportText(msgs, labels)
        try {
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, head).putExtra(Intent.EXTRA_TEXT, txt)
            // NEW_TASK is required when ctx is not an Activity. Otherwise startActivity throws,
            // which the catch below turns into a log line.
            ctx.startActivity(Intent.createChooser(i, t.getString(R.string.cl_export))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            RunLog.i("claude", "Discussion exportée (${msgs.size} messages, ${txt.length} caractères)")
        } catch (e: Exception) {
            RunLog.w("claude", "Export de la discussion impossible : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Sépare les options de la réponse : une dernière ligne du type `CHOIX: a | b | c` est
     * retirée du corps et ses options sont restituées. Pur et sans Android → testable.
     * Sans marqueur → texte intact, aucune option.
     */
    fun choices(text: String): Pair<String, List<String>> {
        // trimEnd first, so trailing blank lines cannot hide a final CHOIX line.
        val lines = text.trimEnd().lines()
        val last = lines.lastOrNull()?.trim().orEmpty()
        // Locale.ROOT keeps the marker match case-insensitive, so "choix:" counts too, whatever
        // the device locale is.
        if (!last.uppercase(Locale.ROOT).startsWith("CHOIX:")) return text.trim() to emptyList()
        // Splits after the first colon only. Empty options are dropped, so "CHOIX: a | | b" gives
        // ["a", "b"].
        val opts = last.substringAfter(':').split('|')
            .map { it.trim() }.filter { it.isNotEmpty() }
        return lines.dropLast(1).joinToString("\n").trim() to opts
    }

    /**
     * Any role other than "user" is exported under the coach label.
     */
    data class Msg(val role: String, val text: String, val at: Long,
                   val costUsd: Double = 0.0, val cut: Boolean = false,
                   val searches: Int = 0,
                   val sources: List<Pair<String, String>> = emptyList()) // titre, url
}
