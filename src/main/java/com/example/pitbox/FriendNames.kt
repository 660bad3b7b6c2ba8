package com.example.pitbox

import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONObject

/** Noms d'amis choisis sur cet appareil, par boîte. */
object FriendNames {
    const val MAX = 40
    val tick = mutableIntStateOf(0)

    /** {boîte → nom} ; valeurs vides ignorées. */
    fun parse(json: String): Map<String, String> = runCatching {
        // Blank text reads as "{}"; any parse failure gives an empty map.
        val o = JSONObject(json.ifBlank { "{}" })
        buildMap<String, String> { o.keys().forEach { k -> put(k, o.optString(k)) } }
            .filterValues { it.isNotBlank() }
    }.getOrDefault(emptyMap())

    /** Écrit/efface un nom pour une boîte (nom vide = effacer). */
    fun with(map: Map<String, String>, box: String, name: String): Map<String, String> {
        // Trimmed and cut to MAX characters; a blank name removes the entry.
        val n = name.trim().take(MAX)
        return if (n.isEmpty()) map - box else map + (box to n)
    }

    /** Nom affiché : le nom enregistré s'il n'est pas vide, sinon le pseudo. */
    fun show(map: Map<String, String>, box: String, pseudo: String): String =
        map[box]?.ifBlank { null } ?: pseudo

    fun toJson(map: Map<String, String>): String = JSONObject(map).toString()

    val all: Map<String, String> get() = parse(Prefs.str("fo_nicks"))
    fun set(box: String, name: String) {
        Prefs.putStr("fo_nicks", toJson(with(all, box, name)))
        // all is re-read from Prefs and is not state, so tick is what tells readers to recompose.
        tick.value++
        RunLog.i("amis", "Nom d'un ami changé sur cet appareil")
    }
    fun of(f: FriendsOnline.Friend) = show(all, f.box, f.pseudo)
}
