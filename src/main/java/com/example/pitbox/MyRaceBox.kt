package com.example.pitbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Liste der eigenen Boxen (MAC + Name + optionaler Spitzname), persistiert
 * über Prefs.myRacebox.
 *
 * Format: [{"a":"MAC","s":"Name","n":"Spitzname"(optional)}, ...]
 */
object MyRaceBox {

    data class Box(val address: String, val name: String, val nick: String = "") {
        /** UI-Label: Spitzname vor dem technischen Namen. */
        val label: String get() = nick.ifBlank { name }
    }

    /**
     * The stored string is parsed again on every access, and nothing is cached.
     */
    val list: List<Box> get() = parse(Prefs.myRacebox)

    fun isMine(address: String): Boolean = list.any { it.address == address }

    fun parse(t: String): List<Box> {
        if (t.isBlank()) return emptyList()
        return runCatching {
            val a = JSONArray(t)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // An entry without "a" throws, so one bad entry empties the whole list.
                Box(o.getString("a"), o.optString("s"), o.optString("n"))
            }
        }.getOrDefault(emptyList())
    }

    fun write(l: List<Box>): String {
        // An empty list is stored as "", which parse reads back as an empty list.
        if (l.isEmpty()) return ""
        val a = JSONArray()
        l.forEach { a.put(JSONObject().put("a", it.address).put("s", it.name).put("n", it.nick)) }
        return a.toString()
    }

    /** Hinzufügen (Dedup nach MAC, neue hinten dran). */
    fun add(l: List<Box>, b: Box): List<Box> =
        l.filterNot { it.address == b.address } + b

    /** Ersetzen: die Liste besteht danach genau aus [b]. */
    fun replace(b: Box): List<Box> = listOf(b)

    fun remove(l: List<Box>, address: String): List<Box> =
        l.filterNot { it.address == address }

    /**
     * The nick is trimmed, and a blank nick makes label fall back to name.
     */
    fun rename(l: List<Box>, address: String, nick: String): List<Box> =
        l.map { if (it.address == address) it.copy(nick = nick.trim()) else it }

    /**
     * Sichtbare Scanliste: ohne eigene Boxen oder mit [showOthers] alle Treffer
     * aus [found], sonst nur die, deren erstes Paarelement die Adresse einer
     * eigenen Box ist.
     */
    fun visible(
        found: List<Pair<String, String>>,
        mine: List<Box>,
        showOthers: Boolean,
    ): List<Pair<String, String>> =
        if (mine.isEmpty() || showOthers) found
        else found.filter { (address, _) -> mine.any { it.address == address } }

    // ---- Prefs-Wrapper ----
    /** Speichert [l]; ist die gewählte Adresse nicht (mehr) darin, wird die
     * erste Box gewählt. */
    fun save(l: List<Box>) {
        Prefs.myRacebox = write(l)
        // An empty list leaves rbAddress untouched, so a removed selection stays stored.
        if (l.isNotEmpty() && l.none { it.address == Prefs.rbAddress })
            Prefs.rbAddress = l.first().address
    }

    /** Übernimmt die erste eigene Box als Auswahl, wenn die gespeicherte
     * Adresse nicht in der Liste ist. */
    fun adopt() {
        // The local copy means the stored list is parsed only once here.
        val list = list
        if (list.isNotEmpty() && list.none { it.address == Prefs.rbAddress })
            Prefs.rbAddress = list.first().address
    }
}
