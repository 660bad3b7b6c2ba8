package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Choix des mesures OBD suivies en plus du socle (RPM, accélérateur, couple) : trois paliers,
 * une recherche par libellé et une case par mesure.
 */
@Composable
fun ObdExtraCard() {
    val ctx = LocalContext.current
    // Read from prefs only on first composition; later changes go through set(), which keeps this
    // state and storage in step.
    var on by remember { mutableStateOf(ObdExtra.parse(Prefs.str("obd_extra"))) }
    var q by remember { mutableStateOf("") }

    // Enregistre la sélection, relit la liste effectivement active et la journalise.
    fun set(l: List<String>) {
        ObdExtra.save(l)
        on = ObdExtra.active
        RunLog.i("obd", "Mesures OBD en plus : " + on.joinToString(",").ifEmpty { "aucune" })
    }

    PCard {
        CardTitle(stringResource(R.string.l401_title))
        HintText(stringResource(R.string.l401_hint))
        val cap = ObdExtra.capacity
        // A capacity of zero or below shows the cap_none text instead of a figure; the same test
        // gates the fast-tier rate and the slowed hint.
        HintText(
            if (cap > 0.0) stringResource(R.string.l401_cap, Math.round(cap).toInt())
            else stringResource(R.string.l401_cap_none)
        )
        // Facteur d'étirement des intervalles quand la sélection dépasse le débit du lien.
        val k = ObdExtra.stretch(cap, on)
        val gone = ObdExtra.missing.value

        // Ligne d'une mesure toujours suivie : case cochée et non modifiable.
        @Composable
        fun locked(name: String, rate: String) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = true, onCheckedChange = null, enabled = false)
                Column(Modifier.weight(1f)) {
                    Text(name, fontWeight = FontWeight.SemiBold)
                    Text(rate, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Text(
            "1 \u00b7 " + stringResource(R.string.l401_tier_fast),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // The fast-tier rate depends on the current extra selection, so ticking a box can lower
        // the RPM and throttle figures.
        val fast =
            if (cap > 0.0) stringResource(R.string.l401_rate_fast, "%.0f".format(ObdExtra.fastRate(cap, on)))
            else stringResource(R.string.l401_rate_first)
        locked(stringResource(R.string.hud_c_rpm), fast)
        locked(stringResource(R.string.hud_c_throttle), fast)
        // Torque shows a fixed "2" whatever the capacity or selection.
        locked(stringResource(R.string.l394_torque), stringResource(R.string.l401_rate_fast, "2"))

        Text(
            "2 \u00b7 " + stringResource(R.string.l401_tier_slow),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        locked(stringResource(R.string.l401_base_mid), stringResource(R.string.l401_rate_slow, 2))
        locked(stringResource(R.string.l401_base_slow), stringResource(R.string.l401_rate_slow, 10))

        Text(
            "3 \u00b7 " + stringResource(R.string.l401_tier_extra),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // Shown only when a capacity is known and the selection forces intervals to stretch.
        if (cap > 0.0 && k > 1.0) {
            HintText(stringResource(R.string.l401_slowed))
        }
        OutlinedTextField(
            value = q,
            onValueChange = { q = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.l401_search)) },
            singleLine = true,
        )
        ObdExtra.ALL
            .filter { q.isBlank() || ctx.getString(it.label).contains(q.trim(), ignoreCase = true) }
            .forEach { m ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = m.key in on,
                        onCheckedChange = { c -> set(if (c) on + m.key else on - m.key) },
                    )
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(m.label), fontWeight = FontWeight.SemiBold)
                        // Example: everyMs 500 with k 1.5 gives 750 ms, shown as "%.0f" of 1.33,
                        // so 1 per second.
                        val every = m.everyMs * k
                        Text(
                            when {
                                // A PID reported missing takes priority over any rate.
                                m.pid in gone -> stringResource(R.string.l401_missing)
                                // From 1000 ms up, seconds are rounded half up: 2500 ms shows 3.
                                every < 1000.0 ->
                                    stringResource(R.string.l401_rate_fast, "%.0f".format(1000.0 / every))
                                else -> stringResource(R.string.l401_rate_slow, Math.round(every / 1000.0).toInt())
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        // The clear button appears only while something is selected.
        if (on.isNotEmpty()) {
            TextButton(onClick = { set(emptyList()) }) {
                Text(stringResource(R.string.l401_clear))
            }
        }
        HintText(stringResource(R.string.l401_where))
    }
}
