package com.example.pitbox

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Les préréglages déclarés par la caméra (route web
 * `/gopro/camera/presets/get`). On y lit un NOM de préréglage plutôt que son
 * identifiant brut. Le choix du pilote est gardé par caméra.
 */
object GoProPresets {

    data class Preset(val id: Int, val name: String, val group: Int)

    /**
     * Extrait les préréglages de la réponse. Une structure inconnue donne une
     * liste vide, jamais un plantage.
     */
    fun parse(json: String): List<Preset> = runCatching {
        val groups = JSONObject(json).optJSONArray("presetGroupArray") ?: return emptyList()
        val all = mutableListOf<Preset>()
        for (g in 0 until groups.length()) {
            // A non-object entry throws and empties the whole result.
            val group = groups.getJSONObject(g)
            val presets = group.optJSONArray("presetArray") ?: continue
            for (i in 0 until presets.length()) {
                // Without a userDefined field, a non-blank customName is still used.
                val p = presets.getJSONObject(i)
                // Le nom choisi par le pilote prime ; sinon une traduction
                // du titre interne.
                val name = p.optString("customName").takeIf { it.isNotBlank() && p.optBoolean("userDefined", true) }
                    ?: humanize(p.optString("titleId"))
                // A missing id becomes 0 and is dropped below. The stable sort keeps the camera's
                // order within each rank.
                all.add(Preset(p.optInt("id"), name, group.optInt("id")))
            }
        }
        // Les préréglages du groupe 1000 d'abord.
        all.filter { it.id != 0 }.sortedBy { if (it.group == 1000) 0 else 1 }
    }.getOrElse { emptyList() }

    // PRESET_TITLE_HIGHEST_QUALITY -> Highest quality
    fun humanize(t: String): String =
        t.removePrefix("PRESET_TITLE_").replace('_', ' ').lowercase(Locale.ROOT)
            .replaceFirstChar { it.uppercase() }.ifBlank { "?" }

    /**
     * A missing or unparsable stored value reads as no choices, and the next choose overwrites it.
     */
    private fun all(): JSONObject =
        runCatching { JSONObject(Prefs.str("gopro_presets").ifEmpty { "{}" }) }
            .getOrDefault(JSONObject())

    /** Le préréglage choisi pour cette caméra : (id, nom connu à la dernière lecture). */
    fun chosen(address: String): Pair<Int, String>? = all().optJSONObject(address)?.let {
        // optInt gives 0 for a missing id, so 0 means no choice. The name may be stale.
        Pair(it.optInt("id"), it.optString("name")).takeIf { p -> p.first != 0 }
    }

    fun choose(address: String, p: Preset?) {
        val o = all()
        if (p == null) o.remove(address)
        else o.put(address, JSONObject().put("id", p.id).put("name", p.name))
        Prefs.setShared("gopro_presets", o.toString())
        RunLog.i("gopro", if (p == null) "Préréglage GoPro : celui de la caméra" else "Préréglage GoPro choisi : ${p.name}")
    }

    /** Lit les préréglages déclarés par la caméra, ou null en cas d'échec. */
    suspend fun fetch(ctx: Context): List<Preset>? {
        if (GoProBle.state.value != "connected") return null
        return try {
            val net = GoProNet.join(ctx, "préréglages") ?: return null
            withContext(Dispatchers.IO) {
                val conn = (net.openConnection(URL(ServerAddress.of("http://10.5.5.9:8080/gopro/camera/presets/get"))) as HttpURLConnection).apply {
                    connectTimeout = 10_000; readTimeout = 15_000
                }
                try {
                    // A non-2xx reply makes inputStream throw, so fetch returns null; an
                    // unreadable body instead yields an empty list.
                    parse(conn.inputStream.bufferedReader().readText())
                } finally {
                    conn.disconnect()
                }
            }.also { list -> RunLog.i("gopro", "Préréglages GoPro lus : ${list.size}") }
        } catch (e: Exception) {
            RunLog.w("gopro", "Lecture des préréglages impossible : ${e.javaClass.simpleName}")
            null
        } finally {
            // Runs on every exit past the state check, including when join returns null.
            GoProNet.leave(ctx, "préréglages")
        }
    }

}
