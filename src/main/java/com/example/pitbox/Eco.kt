package com.example.pitbox

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

// Mode économie : coupe les tâches d'arrière-plan listées dans [CUT].
object Eco {

    // les tâches d'arrière-plan coupées par l'économie
    val CUT = listOf("ctek", "mise à jour", "icône", "pressions", "synchro directe")

    // Drapeau lu dans les préférences ; false si la lecture échoue.
    val on: Boolean get() = runCatching { Prefs.ecoMode }.getOrDefault(false)

    // À appeler quand le drapeau change : reprogramme les tâches concernées via leurs
    // propres programmeurs (qui lisent [on]).
    fun apply(ctx: Context) {
        val app = ctx.applicationContext
        // Each call is wrapped on its own, so one failing scheduler does not stop the others.
        runCatching { CtekBg.schedule(app, if (on) "économie allumée" else "économie coupée") }
        runCatching { IconMood.schedule(app) }
        runCatching { UpdateNotify.schedule(app) }
        runCatching { PressureAlert.schedule(app) }
        // Économie allumée : arrête aussi NearbyBg.
        if (on) runCatching { NearbyBg.stopByEco(app) }
        // The log line is written even if a scheduler failed.
        RunLog.i("reglages", "Économie ${if (on) "allumée : arrière-plan coupé " +
            "(${CUT.joinToString(", ")}), synchro NAS gardée" else "coupée : arrière-plan normal"}")
    }
}

/**
 * ECO režim: přepínač uloží Prefs.ecoMode a hned ho použije přes Eco.apply.
 * Když je zapnutý, karta ukáže upozornění.
 */
@Composable
fun EcoCard() {
    // Context is read during composition because a composition local cannot be read inside the
    // switch callback.
    val ctx = LocalContext.current
    var eco by remember { mutableStateOf(Prefs.ecoMode) }
    PCard {
        SwitchRow(stringResource(R.string.l312_eco), eco, {
            // Prefs is written before Eco.apply runs, so apply sees the new mode; eco alone only
            // redraws the switch.
            eco = it; Prefs.ecoMode = it; Eco.apply(ctx)
        }, stringResource(R.string.l312_eco_hint))
        if (eco) Text(stringResource(R.string.l312_eco_on),
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
    }
}
