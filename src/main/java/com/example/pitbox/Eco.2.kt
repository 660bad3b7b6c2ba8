package com.example.pitbox

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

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
