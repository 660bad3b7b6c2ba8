package com.example.pitbox

import kotlin.text.RegexOption
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Table des modèles GoPro et de la prise en charge de chaque fonction (valeurs de 0 à 2). */
object GoProModels {
    /**
     * The keys of f are the FEATURES names, with values from 0 to 2.
     */
    data class Model(val id: String, val name: String, val f: Map<String, Int>)

    // Clés des fonctions décrites pour chaque modèle.
    val FEATURES = listOf("ble", "clock", "status", "preset", "wifi", "usb", "light", "gps", "acc", "preview")

    /**
     * One ble value also sets clock, status and preset. The values for usb, light and acc are
     * always 2.
     */
    private fun m(id: String, name: String, ble: Int, wifi: Int, gps: Int, preview: Int): Model {
        val f = mapOf(
            "ble" to ble, "clock" to ble, "status" to ble, "preset" to ble,
            "wifi" to wifi,
            "usb" to 2, "light" to 2,
            "gps" to gps,
            "acc" to 2,
            "preview" to preview)
        return Model(id, name, f)
    }

    /** Du plus récent au plus ancien ; la dernière entrée couvre les HERO1 à HERO7. */
    val ALL: List<Model> = listOf(
        //                          id       nom               ble   wifi  gps   preview
        m("hero13", "HERO13 Black", 2,    2,    2,    1),
        m("hero12", "HERO12 Black", 2,    2,    0,    1),
        m("hero11", "HERO11 Black", 2,    2,    2,    1),
        m("hero10", "HERO10 Black", 2,    2,    2,    1),
        m("hero9",  "HERO9 Black",  2,    2,    2,    1),
        m("hero8",  "HERO8 Black",  0,    1,    2,    0),
        // HERO1…HERO7 : regroupées sous une seule entrée.
        m("older",  "HERO7",        0,    1,    1,    0),
    )

    /** Identifie le modèle à partir d'un nom contenant « HEROnn » ; null si rien n'est reconnu. */
    fun fromName(n: String): Model? {
        // Spaces and case are ignored, for example "gopro Hero 11" gives 11 and maps to hero11. A
        // name without digits returns null.
        val num = Regex("""HERO\s*(\d+)""", RegexOption.IGNORE_CASE).find(n)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        // ALL.last() must stay the "older" entry. A number with no matching entry, such as 14,
        // returns null.
        return ALL.firstOrNull { it.id == "hero$num" }
            ?: if (num in 1..7) ALL.last() else null   // les numéros 1 à 7 tombent sur l'entrée « older »
    }

    /** Identifiant du modèle mémorisé dans les préférences ; "" tant qu'aucun n'est connu. */
    var mine: String
        get() = Prefs.sp.getString("gopro_model", "") ?: ""
        set(v) = Prefs.sp.edit().putString("gopro_model", v).apply()

    /** Apprend le modèle depuis un nom : un nom non reconnu est signalé à TechShare, sinon le modèle
     *  n'est mémorisé que si aucun ne l'est encore. */
    fun learn(name: String) {
        val m = fromName(name)
        // Unrecognised names are reported and do not change the stored model.
        if (m == null) { TechShare.noteCamera(name); return }
        // The first recognised model is kept, and later names never replace it.
        if (mine.isEmpty()) { mine = m.id; RunLog.i("gopro", "Modèle de la GoPro reconnu dans la vidéo : ${m.name}") }
    }

}

/**
 * Tabell: GoPro-modell x funktion -> ikon.
 */
@Composable
fun GoProModelTable(pick: Boolean) {
    // An empty mine falls back to "hero13", which must exist in ALL or the lookup below throws.
    var sel by remember { mutableStateOf(if (GoProModels.mine.isEmpty()) "hero13" else GoProModels.mine) }
    val choices = GoProModels.ALL.map { it.id to (if (it.id == "older") stringResource(R.string.gm_older) else it.name) }
    // The choice is written back to GoProModels.mine only when pick is true; otherwise it lasts
    // only while this composable is shown.
    ChoiceRow(choices, sel) { sel = it; if (pick) GoProModels.mine = it }
    // first throws NoSuchElementException if sel matches no id in ALL, including a stored mine
    // value that is not listed there.
    val m = GoProModels.ALL.first { it.id == sel }
    Column {
        for (k in GoProModels.FEATURES) {
            // A feature missing from the model's map counts as 0 and shows ❌.
            val s = m.f[k] ?: 0
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // 0=finns ej, 1=delvist, 2=fullt
                Text(if (s == 2) "✅" else if (s == 1) "⚠️" else "❌", modifier = Modifier.width(32.dp))
                // Any key not listed here gets the preview label.
                Text(
                    stringResource(when (k) {
                        "preset" -> R.string.gm_f_preset; "status" -> R.string.gm_f_status
                        "acc" -> R.string.gm_f_acc; "ble" -> R.string.gm_f_ble
                        "gps" -> R.string.gm_f_gps; "usb" -> R.string.gm_f_usb
                        "wifi" -> R.string.gm_f_wifi; "clock" -> R.string.gm_f_clock
                        "light" -> R.string.gm_f_light; else -> R.string.gm_f_preview
                    }),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
    HintText(stringResource(R.string.gm_table_hint))
}
