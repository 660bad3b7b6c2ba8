package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Body of the feedback detail screen: header with close button, ticket details,
// status editing, reply form and send button.
@Composable
fun feedbackDetailContent(
    n: Int,
    scope: CoroutineScope,
    sent: String,
    fail: String,
    onClose: (Any) -> Unit,
    changedState: MutableState<Boolean>,
    detailState: MutableState<DevMode.Detail?>,
    extraState: MutableState<String>,
    msgState: MutableState<String>,
    modelsState: MutableState<List<DevMode.Model>>,
    replyState: MutableState<String>,
) {
    Column(modifier = Modifier
        .fillMaxSize()
        .safeDrawingPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("n° $n",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f))
            TextButton(
                onClick = { closeFeedback(onClose, changedState) },
                content = { Text(stringResource(R.string.l316_close)) },
            )
        }
        val detail = detailState.value
        // A null detail means the ticket is still loading, so only the spinner and header show.
        if (detail == null) {
            CircularProgressIndicator()
        } else {
            HintText("${detail.lot} · ${statutName(detail.statut)}")
            Text(detail.texte)
            if (detail.reponse.isNotBlank()) {
                HintText(stringResource(R.string.l316_prev_reply))
                Text(detail.reponse, style = MaterialTheme.typography.bodySmall)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                feedbackExtraRow(scope, n, extraState)
            }
            if (extraState.value.isNotEmpty()) {
                // The inner scroll needs a bounded height. A vertical scroll nested in the outer
                // one with no maximum height would be measured with infinite height, which Compose
                // rejects.
                Column(modifier = Modifier
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState())) {
                    // Only the first 60,000 characters are rendered. A 200,000-character dump
                    // shows just its start, so very long output stays cheap to lay out.
                    Text(extraState.value.take(60000),
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace)
                }
            }
            // The slate edit is keyed on n, so it resets only when another ticket opens. A later
            // reload of the same ticket keeps whatever the user typed.
            val slateState = remember(n) { mutableStateOf(detail.lotRegle) }
            if (detail.etat.isNotEmpty()) {
                // This shows the saved lotRegle from detail, not the pending edit in slateState.
                HintText(etatName(detail.etat)
                    + if (detail.lotRegle.isNotEmpty()) " · ${detail.lotRegle}" else "")
            }
            if (detail.type.isBlank()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    feedbackMsgChips(scope, sent, fail, n, msgState, changedState)
                }
            }
            // A blank type means no lot choices, so DevMode.choices is not called.
            val allowed = if (detail.type.isBlank()) listOf() else DevMode.choices(detail.type)
            // The slate field appears only when "regle" or "faite" is among the choices.
            if ("regle" in allowed || "faite" in allowed) {
                OutlinedTextField(
                    value = slateState.value,
                    onValueChange = { text -> lotRegleChanged(slateState, text) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.l316_pit_slate)) },
                )
            }
            if (allowed.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    feedbackLotChips(allowed, scope, sent, fail, n, slateState, msgState, changedState)
                }
            }
            if (modelsState.value.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    feedbackModelChips(modelsState, replyState)
                }
            }
            OutlinedTextField(
                value = replyState.value,
                onValueChange = { text -> replyChanged(replyState, text) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.l316_icon_msg)) },
                supportingText = { feedbackReplySupporting(replyState) },
                minLines = 3,
            )
            val sendLabel = stringResource(R.string.l316_send)
            PButton(text = sendLabel,
                onClick = { sendFeedback(replyState, n, scope, sent, fail, msgState, changedState) },
                modifier = Modifier.fillMaxWidth(),
                enabled = replyState.value.isNotBlank())
        }
        // This sits outside the detail branch, so send or status messages still show while detail
        // is null.
        if (msgState.value.isNotEmpty()) {
            HintText(msgState.value)
        }
    }
}
