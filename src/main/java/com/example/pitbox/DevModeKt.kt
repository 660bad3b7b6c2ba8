package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun DevTabScreen() {
    val paire = DevMode.paired.value
    // The stored choice is passed through DevPanes.pick with the same paired and contributor
    // inputs that DevPanes.list gets below, so the highlighted chip and the rendered pane come
    // from one decision.
    val pane = DevPanes.pick(DevMode.pane.value, paire, CircuitShare.contributor)
    Column(modifier = Modifier.fillMaxSize()) {
        // Sélecteur de volet, affiché seulement une fois appairé.
        if (paire) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // getValue throws NoSuchElementException for any id that DevPanes.list returns
                // without a label here, so every new pane id needs an entry in this map.
                val libelles = mapOf(
                    "circuits" to stringResource(R.string.l316_pane_circuits),
                    "retours" to stringResource(R.string.l316_pane_fb),
                    "courbes" to stringResource(R.string.l367_pane),
                )
                // Le registre décide des volets que l'onglet montre.
                ChoiceRow(
                    DevPanes.list(paire, CircuitShare.contributor)
                        .map { id -> id to libelles.getValue(id) },
                    pane,
                    { DevMode.pane.value = it },
                )
            }
        }
        // Tout autre volet retombe sur les circuits.
        when (pane) {
            "retours" -> FeedbackPane()
            "courbes" -> CurvesTrialPane()
            else -> CircuitsDevScreen()
        }
    }
}

/** Dialogue de création d'une fenêtre de discussion, ouvert tant que
 * DevMode.window est positif. */
@Composable
fun DevNewHost() {
    val idx = DevMode.window.intValue
    // Zero or negative means closed, and the same index is shown in the title.
    if (idx <= 0) return
    // Confirm, cancel and an outside tap all only reset window to 0, which closes the dialog.
    AlertDialog(
        onDismissRequest = { DevMode.window.intValue = 0 },
        title = { Text(stringResource(R.string.l316_new, idx)) },
        text = { Text(stringResource(R.string.l316_first_hint)) },
        confirmButton = {
            TextButton(onClick = { DevMode.window.intValue = 0 }) {
                Text(stringResource(R.string.l146_val_ok))
            }
        },
        dismissButton = {
            TextButton(onClick = { DevMode.window.intValue = 0 }) {
                Text(stringResource(android.R.string.cancel))
            }
        },
    )
}

/** Les états dans la langue de l'utilisateur, jamais la clé serveur. */
@Composable
private fun etatName(e: String): String = stringResource(
    when (e) {
        "nouveau" -> R.string.l316_mark_unread
        "cours" -> R.string.l347_e_cours
        "regle" -> R.string.l347_e_regle
        "refusee" -> R.string.l347_e_refusee
        "lu" -> R.string.l316_mark_read
        "etude" -> R.string.l347_e_etude
        "retenue" -> R.string.l347_e_retenue
        "faite" -> R.string.l347_e_faite
        "repondu" -> R.string.l347_e_repondu
        else -> R.string.l316_st_new
    }
)
