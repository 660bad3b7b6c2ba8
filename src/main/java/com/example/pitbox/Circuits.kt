package com.example.pitbox

import android.content.Context

import org.json.JSONArray

/**
 * Liste embarquée des autodromes, lue depuis les assets.
 */
object Circuits {

    /** Codes ISO des pays couverts. */
    val countries = listOf("FR", "IT", "DE", "AT", "BE", "NL", "ES")

    private var cache: List<Circuit>? = null

    /** Toute la liste, lue une fois depuis les assets. */
    fun all(ctx: Context): List<Circuit> {
        cache?.let { return it }
        // The cache is set only after a full parse, so a failed read returns an empty list and the
        // next call tries the assets again.
        return try {
            val text = ctx.assets.open("circuits.json")
                .bufferedReader().use { it.readText() }
            val arr = JSONArray(text)
            // One bad entry (missing key or wrong type) throws and discards the whole list, not
            // just that entry.
            val list = List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Circuit(
                    id = o.getString("id"),
                    country = o.getString("c"),
                    name = o.getString("n"),
                    lat = o.getDouble("lat"),
                    lon = o.getDouble("lon"),
                )
            }
            cache = list
            list
        } catch (e: Exception) {
            RunLog.e("circuits", "Liste des circuits illisible", e)
            emptyList()
        }
    }

    /** Circuits d'un pays, triés par nom. */
    fun of(ctx: Context, country: String): List<Circuit> =
        all(ctx).filter { it.country == country }.sortedBy { it.name }

    fun byId(ctx: Context, id: String): Circuit? = all(ctx).firstOrNull { it.id == id }
}
