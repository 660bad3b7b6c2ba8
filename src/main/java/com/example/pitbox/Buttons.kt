/*
 * Builds a settings card for testing hardware keys and choosing what the app does for each key on
 * a short, long or double press. ButtonsCard reads shared state from ButtonMap and VolumeKeys and
 * shows a live tester for the last key received. It offers a share prompt for each unknown remote
 * model and renders one row of three ActionPick menus per key in ButtonMap.KEYS. Each pick writes
 * back through ButtonMap.set or ButtonMap.setDouble. While the card is on screen,
 * VolumeKeys.testOpen is true.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Mapping des boutons. Trois questions indépendantes :
//   1. QUEL BOUTON   2. QUELLE PRESSION (courte/longue/double)
//   3. QUELLE ACTION l'app exécute.
@Composable
fun ButtonsCard() {
    // Reading the counter subscribes this composable to it, so the card recomposes whenever the
    // counter changes, even though the value itself is discarded.
    ButtonMap.tick.intValue
    // last is the raw key name received. test is null when that key is not recognised; otherwise
    // it pairs the mapped key with a press code, where "l" means long, "d" means double and
    // anything else means short.
    val last = VolumeKeys.lastKey.value
    val test = VolumeKeys.lastTest.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HintText(stringResource(R.string.btn_intro))
        // Boîtiers inconnus (remote) : proposition de partage technique.
        val seen = TechShare.remotes().filterKeys { !TechShare.isKnown("remote", it, TechShare.known()) }
        // Keeps only remote models not already in the known list, so each new model gets one
        // prompt listing the keys seen from it so far.
        for ((model, sofarFor) in seen) {
            TechShareButton("remote", model, "",
                "Touches reçues : ${sofarFor.joinToString(", ")}",
                stringResource(R.string.hw_reason_remote, model))
        }
        // Testeur de touches : appuyer sur une touche, son nom en clair s'affiche.
        Surface(shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.secondaryContainer) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Text(stringResource(R.string.btn_test_title), fontWeight = FontWeight.SemiBold)
                // Three cases: no key received yet (empty string), a key received but not mapped
                // (test is null), or a recognised key with its press kind and current action.
                if (last.isEmpty()) Text(stringResource(R.string.btn_test))
                else if (test == null) Text(stringResource(R.string.btn_unknown, last))
                else {
                    // Nom de la touche reconnue, suivi de la touche brute reçue.
                    Text(stringResource(R.string.btn_recognized, stringResource(ButtonMap.keyName(test.first)), last),
                        color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    // Type de pression (courte/longue/double) + action actuellement associée.
                    Text(stringResource(R.string.btn_press_kind,
                        stringResource(when (test.second) {
                            "l" -> R.string.btn_long; "d" -> R.string.btn_double; else -> R.string.btn_short }),
                        stringResource(ButtonMap.actionName(when (test.second) {
                            "l" -> ButtonMap.action(test.first, true); "d" -> ButtonMap.double_(test.first)
                            else -> ButtonMap.action(test.first, false) }))))
                }
            }
        }
        // Un menu d'action par PRESSION (courte / longue / double).
        for (key in ButtonMap.KEYS) {
            // Marks the row of the last tested key with an arrow and the primary colour, so a
            // press points to the row to edit.
            val isLast = test?.first == key
            Text(stringResource(ButtonMap.keyName(key)) + (if (isLast) "  ◀" else ""),
                color = if (isLast) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Short and long presses share action(key, flag) and set(key, flag, value), with
                // false for short and true for long. Each press kind offers its own list of
                // options.
                ActionPick(stringResource(R.string.btn_short), ButtonMap.action(key, false),
                    ButtonMap.SHORT, Modifier.weight(1f)) { ButtonMap.set(key, false, it) }
                ActionPick(stringResource(R.string.btn_long), ButtonMap.action(key, true),
                    ButtonMap.LONG, Modifier.weight(1f)) { ButtonMap.set(key, true, it) }
                // Double presses use a separate getter, setter and option list instead of the
                // flag-based pair.
                ActionPick(stringResource(R.string.btn_double), ButtonMap.double_(key),
                    ButtonMap.DOUBLE, Modifier.weight(1f)) { ButtonMap.setDouble(key, it) }
            }
        }
        HintText(stringResource(R.string.btn_double_hint))
        // This hint appears only when multi-dashboard mode is off, matching the greyed-out
        // dashboard items in each menu.
        if (!ButtonMap.dashMulti()) HintText(stringResource(R.string.btn_dash_need))
        // Signale que le testeur est ouvert tant que la carte est affichée.
        DisposableEffect(Unit) {
            VolumeKeys.testOpen = true
            onDispose { VolumeKeys.testOpen = false }
        }
        HintText(stringResource(R.string.btn_voice_hint))
        // Resets the whole mapping through ButtonMap, not just one key.
        TextButton(onClick = { ButtonMap.reset() }) { Text(stringResource(R.string.she_reset)) }
    }
}

@Composable
private fun ActionPick(label: String, cur: String, options: List<String>,
                       modifier: Modifier, onPick: (String) -> Unit) {
    // Each ActionPick remembers its own open flag, so opening one menu leaves the others closed.
    var open by remember { mutableStateOf(false) }
    // dash_next/dash_prev exigent le mode multi-tableaux : on les grise AVEC une
    // explication plutôt que de les masquer.
    val dashOk = ButtonMap.dashMulti()
    // The Box wraps both the button and the menu, so the dropdown opens anchored to the button.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { open = true },
            modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth()) {
                Text(label, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stringResource(ButtonMap.actionName(cur)), maxLines = 1)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (a in options) {
                // For example, with a = "dash_next" and dashOk false, locked is true. The item
                // stays visible but is disabled and shows the reason beneath it.
                val locked = (a == "dash_next" || a == "dash_prev") && !dashOk
                DropdownMenuItem(
                    text = { Column {
                        Text(stringResource(ButtonMap.actionName(a)),
                            fontWeight = if (a == cur) FontWeight.Bold else FontWeight.Normal)
                        if (locked) Text(stringResource(R.string.btn_dash_need),
                            style = MaterialTheme.typography.bodySmall)
                    } },
                    onClick = { onPick(a); open = false }, enabled = !locked)
            }
        }
    }
}
