package com.example.pitbox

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
