package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved video exports per session, kept in prefs and capped at the newest 20.
 * Reactive via [tick], which changes on every save.
 */
object VideoExports {

    data class Item(val uri: String, val label: String, val at: Long)

    val tick = mutableIntStateOf(0)

    /** Localised words used by [label]. */
    data class Words(
        val all: String,
        val lap: String,
        val laps: String,
        val and: String,
        val intro: String,
        val vertical: String,
        val slow: String,
    )

    /** Human-readable description of an export: the lap scope followed by the enabled options. */
    fun label(cut: String, laps: List<Int>, intro: Boolean, vertical: Boolean, slow: Boolean, w: Words): String {
        /**
         * Duplicates are dropped and order fixed, so laps [4, 2, 4, 3] read "2, 3 and 4".
         */
        val selected = laps.distinct().sorted()
        val scope = when {
            // A cut of "all" wins over any listed laps, and an empty selection also counts as all.
            cut == "all" || selected.isEmpty() -> w.all
            selected.size == 1 -> w.lap.format(selected[0])
            // "2, 3 and 4" — the glue word comes from [Words.and].
            else -> w.laps.format(selected.dropLast(1).joinToString(", ") + " " + w.and + " " + selected.last())
        }
        return listOfNotNull(
            scope,
            w.intro.takeIf { intro },
            w.vertical.takeIf { vertical },
            w.slow.takeIf { slow },
        ).joinToString(" · ")
    }

    /**
     * Any parse failure, such as bad JSON or an entry without "u", yields an empty list rather
     * than a partial one.
     */
    fun list(sid: String): List<Item> = runCatching {
        val arr = JSONArray(Prefs.sp.getString("vexp_$sid", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Item(it.getString("u"), it.optString("l"), it.optLong("t")) }
    }.getOrDefault(emptyList())

    private fun save(sid: String, items: List<Item>) {
        val arr = JSONArray()
        // Keep the newest 20 only.
        items.takeLast(20).forEach {
            arr.put(JSONObject().put("u", it.uri).put("l", it.label).put("t", it.at))
        }
        Prefs.sp.edit().putString("vexp_$sid", arr.toString()).apply()
        // Bumped after every write, so observers re-read through list.
        tick.intValue++
    }

    /** An entry with the same uri is replaced rather than listed twice. */
    fun add(sid: String, it: Item) = save(sid, list(sid).filterNot { old -> old.uri == it.uri } + it)

    /**
     * Saves and bumps tick even when no entry matches.
     */
    fun remove(sid: String, uri: String) = save(sid, list(sid).filterNot { it.uri == uri })
}
