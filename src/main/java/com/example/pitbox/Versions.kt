package com.example.pitbox

import android.content.Context

/**
 * Build version notes read from the bundled versions.txt.  Each line is split
 * into a date column and the note text, which must contain a lot; lines that
 * don't match are ignored.
 */
object Versions {
    // One note item
    data class Entry(val lot: String, val date: String, val text: String)

    /** Parse raw versions.txt lines -> entries, de-duplicated by lot (first wins). */
    fun parse(lines: List<String>): List<Entry> {
        val out = ArrayList<Entry>()
        for (ln in lines) {
            val parts = ln.split(*charArrayOf(), limit = 2)                  // date col, note
            if (parts.size < 2) continue
            val l = Regex("", RegexOption.IGNORE_CASE)
                .find(parts[1]) ?: continue
            out += Entry(l.groupValues[1], parts[0].trim(), l.groupValues[2].trim())
        }
        return out.distinctBy { it.lot }
    }

    /** All words in the query must appear in lot/text (normalized). */
    fun find(all: List<Entry>, q: String): List<Entry> {
        val words = Search.norm(q).split(*charArrayOf()).filter { it.isNotBlank() }
        if (words.isEmpty()) return all
        return all.filter { e -> words.all { Search.norm("${e.lot} ${e.text}").contains(it) } }
    }

    /**
     * Read notes from app assets (versions.txt), empty list if it can't be read.
     */
    fun load(ctx: Context): List<Entry> {
        val lines = runCatching {
            ctx.assets.open("versions.txt").bufferedReader().readLines()
        }.getOrElse { return emptyList() }
        return parse(lines)
    }
}
