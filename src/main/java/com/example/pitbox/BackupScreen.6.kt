package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

/** Saisie de la phrase secrète : recopie le texte tapé dans l'état de saisie. */
private fun onPassInputChange(input: MutableState<String>, it: String) {
    setInputText(input,it)
}

/** Bouton de validation, actif seulement quand la phrase (sans espaces autour) fait au moins 8 caractères. */
@Composable
private fun HrPassConfirmButton(
    key: String,
    ctx: Context,
    input: MutableState<String>,
    passFor: MutableState<String?>,
    tick: MutableIntState,
    label: @Composable RowScope.() -> Unit
) {
    // Keyed only on key and ctx, so the lambda keeps the first input, passFor and tick it saw
    // until key or ctx changes.
    val onClick = remember(key, ctx) { { confirmHrPass(key, ctx, input, passFor, tick) } }
    // Uses the same trim as confirmHrPass, so "  abcdefg " (7 characters once trimmed) keeps the
    // button disabled.
    TextButton(onClick = onClick, enabled = inputText(input).trim().length >= 8, content = label)
}

/** Validation de la phrase secrète du cardio : trim + mémorisation, comme le réglage texte de l'accueil. */
private fun confirmHrPass(
    key: String,
    ctx: Context,
    input: MutableState<String>,
    passFor: MutableState<String?>,
    tick: MutableIntState
) {
    val v = inputText(input).trim()
    Prefs.hrPass = v
    setInputText(input,"")
    setPassFor(passFor,null)
    RunLog.i("cardio", "Phrase secrète du cardio choisie (page Sauvegarde)")
    // The key is marked only after a pass is stored; cancelling never reaches this.
    BackupRoutes.set(key, true)
    HrStore.refreshBackup(ctx)
    // Bumping tick changes a value readers observe, even when nothing else about the state
    // changed.
    setTick(tick,tickValue(tick) + 1)
}

/** Bouton d'abandon de la saisie en cours. */
@Composable
private fun HrPassCancelButton(
    passFor: MutableState<String?>,
    label: @Composable RowScope.() -> Unit
) {
    // Without keys, this lambda stays bound to the first passFor passed in.
    val onClick = remember { { cancelHrPass(passFor) } }
    TextButton(onClick = onClick, content = label)
}

/** Abandon discret de la saisie en cours — rien n'est coché tant qu'on n'a pas validé. */
private fun cancelHrPass(passFor: MutableState<String?>) {
    setPassFor(passFor,null)
}

/**
 * Any unlisted row, including unknown ones, gets the logs label.
 */
private fun rowName(row: String): Int = when (row) {
    "full" -> R.string.bk2_r_full
    "data" -> R.string.bk2_r_data
    "photos" -> R.string.bk2_r_photos
    "measures" -> R.string.bk2_r_measures
    "cardio" -> R.string.bk2_r_cardio
    "hudhr" -> R.string.bk2_r_hudhr
    "light" -> R.string.bk2_r_light
    "hud" -> R.string.bk2_r_hud
    "phone" -> R.string.bk2_r_phone
    else -> R.string.bk2_r_logs
}

/** Section "dans quel cas" de la page Sauvegarde. */
@Composable
private fun BackupWhenCard() {
    val ctx = LocalContext.current
    BkSection(stringResource(R.string.bk2_when_title), R.string.bk2_when_help) {
        BackupWhenCardContent(ctx)
    }
}
