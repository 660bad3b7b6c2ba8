package com.example.pitbox

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Fermeture : transmet à l'appelant si le feedback a été modifié
fun closeAction(onClose: (Boolean) -> Unit, changed: MutableState<Boolean>): () -> Unit = { onClose(changed.value) }

@Composable
fun FlowRowScope.seeButtons(scope: CoroutineScope, n: Int, extra: MutableState<String>) {
    // The result is written into extra when the launched coroutine finishes; keying on n keeps an
    // earlier feedback's log from being fetched.
    PSecondaryButton(stringResource(R.string.l316_see_log), onClick = remember(scope, n) { { scope.launch { extra.value = DevMode.feedbackLog(n) } } })
    PSecondaryButton(stringResource(R.string.l316_see_shot), onClick = remember(scope, n) { { scope.launch { extra.value = DevMode.feedbackShot(n) } } })

}

// Le numéro de lot saisi est limité à 6 caractères
fun lotChange(lotTxt: MutableState<String>): (String) -> Unit = { lotTxt.value = it.take(6) }

@Composable
fun FlowRowScope.actionButtons(scope: CoroutineScope, sent: String, fail: String, n: Int, msg: MutableState<String>, changed: MutableState<Boolean>) {
    // Every key the handler captures (scope, sent, fail, n) is a remember key, so it is rebuilt
    // when the feedback or messages change.
    PSecondaryButton(stringResource(R.string.l316_mark_read), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "lu") } } })
    PSecondaryButton(stringResource(R.string.l316_mark_unread), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "nouveau") } } })
    PSecondaryButton(statutName("en_cours"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "en_cours") } } })
    PSecondaryButton(statutName("fait"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "fait") } } })
    PSecondaryButton(statutName("rejete"), onClick = remember(scope, sent, fail, n) { { feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, "rejete") } } })
}
/**
 * One button per entry of ch, in list order.
 */
@Composable
fun FlowRowScope.statusChips(ch: List<String>, scope: CoroutineScope, sent: String, fail: String, n: Int, lotTxt: MutableState<String>, msg: MutableState<String>, changed: MutableState<Boolean>) {
    ch.forEach { e ->
        // Sans numéro saisi, le numéro de version affiché reste le placeholder « … ».
        val lot = DevMode.lotFor(e, lotTxt.value)
        // Enabled only when lotFor returns a lot, and the click checks again. The lot is a
        // remember key, so the handler sends the number typed now, not an older value.
        PSecondaryButton(if (e == "regle") stringResource(R.string.l347_fixed_in, lotTxt.value.ifBlank { "…" }) else etatName(e), onClick = remember(lot, scope, sent, fail, n, e) { { if (lot != null) feedbackDetailAct(scope, sent, fail, msg, changed) { DevMode.status(n, e, lot) } } }, enabled = lot != null)
    }
}
