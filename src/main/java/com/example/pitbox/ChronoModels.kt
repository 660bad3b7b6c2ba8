/*
 * Lists GPS lap timer models with an identifier, display name, recording rate in Hz and a level
 * from 0 to 2 for each feature key, then shows that catalogue as a table for one chosen model. The
 * composable keeps the chosen id in remembered state, looks that model up in ALL, and prints one
 * symbol row per key of FEATURES, the rate, and hints tied to specific ids.
 */
package com.example.pitbox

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

/**
 * Modeles de chrono GPS. Pour chaque modele, [Model.f] donne un niveau
 * (0, 1 ou 2) par fonction de [FEATURES] ; hz = frequence d'enregistrement
 * GPS du modele.
 */
object ChronoModels {

    /**
     * Keys of f are matched against FEATURES; a key missing from f reads as level 0 in the table.
     */
    class Model(
        val id: String,
        val name: String,
        val hz: Int,
        val f: Map<String, Int>
    )

    /**
     * The order of this list sets the order of the choices. The ids are also compared with
     * literals in TO_CONFIRM and in ChronoModelTable, so renaming one means updating those checks
     * too.
     */
    val ALL = listOf(
        Model("racebox", "RaceBox Mini S / Micro", 25,
            mapOf("live" to 2, "import" to 2, "laps" to 2, "g" to 2, "gvert" to 2, "memory" to 2)),
        Model("raceboxmini", "RaceBox Mini", 25,
            mapOf("live" to 2, "import" to 2, "laps" to 2, "g" to 2, "gvert" to 2, "memory" to 0)),
        Model("alfano", "Alfano ADS GPS-i", 10,
            mapOf("live" to 0, "import" to 2, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("alfano7", "Alfano 7", 25,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("legend", "Alfano Legend", 25,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("alfano6", "Alfano 6", 10,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("adsgps", "Alfano ADS GPS", 10,
            mapOf("live" to 0, "import" to 1, "laps" to 1, "g" to 1, "gvert" to 0, "memory" to 2)),
        Model("vbo", "Racelogic VBOX (.vbo)", 20,
            mapOf("live" to 0, "import" to 2, "laps" to 1, "g" to 2, "gvert" to 0, "memory" to 2)),
        Model("phone", "GPS du téléphone", 1,
            mapOf("live" to 2, "import" to 0, "laps" to 2, "g" to 1, "gvert" to 0, "memory" to 0))
    )

    /** Identifiants des modeles dont les capacites restent a confirmer. */
    val TO_CONFIRM = setOf("alfano7", "legend", "alfano6", "adsgps")

    /** Cles des fonctions evaluees dans [Model.f]. */
    val FEATURES = listOf("live", "import", "laps", "g", "gvert", "memory")
}

/** Tableau indicatif des chronos compatibles. */
@Composable
fun ChronoModelTable() {
    // Starts on "racebox", so that id has to stay in ALL.
    var sel by remember { mutableStateOf("racebox") }
    // Each choice pairs an id with its label. Only "phone" takes a translated resource; every
    // other model shows its name as written.
    val opts = ChronoModels.ALL.map { it.id to if (it.id == "phone") stringResource(R.string.cm_phone) else it.name }
    ChoiceRow(opts, sel) { sel = it }
    // first throws if no model in ALL has the selected id.
    val m = ChronoModels.ALL.first { it.id == sel }
    Column {
        for (f in ChronoModels.FEATURES) {
            // A key that f does not contain shows as ❌, like level 0.
            val lvl = m.f[f] ?: 0
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 2 gives ✅ and 1 gives ⚠️. Any other value, 0 included, gives ❌.
                val label = when (lvl) { 2 -> "✅"; 1 -> "⚠️"; else -> "❌" }
                Text(label, modifier = Modifier.width(32.dp))
                // Any key not named here falls back to the gvert label. A new key added to
                // FEATURES would therefore show the wrong text.
                Text(
                    stringResource(
                        when (f) {
                            "laps" -> R.string.cm_f_laps
                            "live" -> R.string.cm_f_live
                            "import" -> R.string.cm_f_import
                            "g" -> R.string.cm_f_g
                            "memory" -> R.string.cm_f_memory
                            else -> R.string.cm_f_gvert
                        }
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The 32 dp start padding lines the rate up with the feature labels, which sit after the
        // 32 dp symbol column.
        Text(
            stringResource(R.string.cm_rate, m.hz),
            modifier = Modifier.padding(start = 32.dp, top = 2.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // These ids do not overlap with TO_CONFIRM, so at most one of these hints appears for a
        // given model.
        if (m.id == "alfano") HintText(stringResource(R.string.cm_alfano_hint))
        if (m.id in ChronoModels.TO_CONFIRM) HintText(stringResource(R.string.cm_confirm_hint))
        if (m.id == "vbo") HintText(stringResource(R.string.cm_vbo_hint))
        if (m.id == "raceboxmini") HintText(stringResource(R.string.rbm_mini))
    }
    // Outside the Column, so this hint shows for every model.
    HintText(stringResource(R.string.cm_table_hint))
}
