package com.example.pitbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialisierbare Liste zusätzlicher Videos mit ihrem Start (startMs).
 *
 * Format: [{"n":name,"u":uri,"s":startMs}, ...]
 */
object MoreVideos {
    data class V(val name: String, val uri: String, val startMs: Long)

    fun parse(t: String): List<V> {
        if (t.isBlank()) return emptyList()
        /**
         * One entry without "u" makes the whole list empty, because getString throws inside
         * runCatching.
         */
        return runCatching {
            val a = JSONArray(t)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // A missing "s" reads as 0 and a missing "n" as "".
                V(o.optString("n"), o.getString("u"), o.optLong("s"))
            }
        }.getOrDefault(emptyList())
    }

    fun write(l: List<V>): String {
        // An empty list is written as "", which parse turns back into an empty list.
        if (l.isEmpty()) return ""
        val a = JSONArray()
        l.forEach { a.put(JSONObject().put("n", it.name).put("u", it.uri).put("s", it.startMs)) }
        return a.toString()
    }

    /** Hinzufügen (dedupliziert nach URI, hängt neue hinten an). */
    fun add(t: String, name: String, uri: String, startMs: Long): String =
        write(parse(t).filterNot { it.uri == uri } + V(name, uri, startMs))

    /** Start für den Eintrag an [i] setzen (unverändert, wenn i ungültig). */
    fun setStart(t: String, i: Int, startMs: Long): String =
        write(parse(t).mapIndexed { index, e -> if (index == i) e.copy(startMs = startMs) else e })
}
