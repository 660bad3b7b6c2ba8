package com.example.pitbox

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch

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

/**
 * Preset-catalog row for the GoPro paired at [address]: shows the chosen
 * preset, reads the catalog from the connected camera and lets one be picked.
 */
@Composable
fun GoProPresetRow(address: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on address, so a different camera starts with no catalog. The busy, failed and tick
    // states carry over.
    var list by remember(address) { mutableStateOf<List<GoProPresets.Preset>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var tick by remember { mutableStateOf(0) }
    // Read so that choosing a preset recomposes this row.
    tick
    // first is the selected id and second is the label shown.
    val cur = GoProPresets.chosen(address)
    Text(
        "\uD83C\uDFAC " + stringResource(
            R.string.gpp_current,
            cur?.second ?: stringResource(R.string.gpp_camera)
        ),
        fontWeight = FontWeight.SemiBold
    )
    HintText(stringResource(R.string.gpp_hint))
    if (!(address == Prefs.goproAddress && GoProBle.state.value == "connected")) {
        HintText(stringResource(R.string.gpp_connect))
    }
    PSecondaryButton(
        stringResource(if (busy) R.string.gpp_reading else R.string.gpp_read),
        {
            // Disabling the button while busy stops a second read from starting before the first
            // returns.
            busy = true
            failed = false
            scope.launch {
                val l = GoProPresets.fetch(ctx)
                busy = false
                // A null or empty result counts as a failure and keeps the previously read
                // catalog.
                if (l.isNullOrEmpty()) failed = true else list = l
            }
        },
        Modifier.fillMaxWidth(),
        !busy && GoProBle.state.value == "connected" && address == Prefs.goproAddress
    )
    if (failed) {
        HintText(stringResource(R.string.gpp_failed))
    }
    list?.let { l ->
        // Entry 0 resets to the camera's own preset.
        ChoiceRow(
            listOf(0 to stringResource(R.string.gpp_camera)) + l.map { it.id to it.name },
            cur?.first ?: 0
        ) { id ->
            GoProPresets.choose(address, l.firstOrNull { it.id == id })
            tick++
        }
    }
}
