package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Полноэкранный диалог отчёта №[n]. [onClose] получает `true`, если отчёт был изменён
 * (хотя бы одно действие вернуло 200).
 */
@Composable
private fun FeedbackDetail(n: Int, onClose: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    var d by remember { mutableStateOf<DevMode.Detail?>(null) }
    var extra by remember { mutableStateOf("") }
    var models by remember { mutableStateOf(emptyList<String>()) }
    var reply by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var changed by remember { mutableStateOf(false) }
    // Strings are resolved here because stringResource is composable and cannot be called inside
    // the launched coroutine.
    val sent = stringResource(R.string.l316_sent)
    val fail = stringResource(R.string.l316_offline)

    // Keyed on n, so a different report number reloads both lists. The models request starts only
    // after the detail request returns.
    LaunchedEffect(n) {
        d = withContext(Dispatchers.IO) { DevMode.detail(n) }
        models = withContext(Dispatchers.IO) { DevMode.models() }
    }

    /** Выполняет [block] в IO; код 200 — «отправлено» и отметка об изменении, иначе — «нет сети». */
    fun act(block: () -> Int) {
        // The scope belongs to this composition, so closing the dialog cancels a pending action
        // before its result is shown.
        scope.launch {
            val c = withContext(Dispatchers.IO) { block() }
            // Any code other than 200 shows the offline message, including non-network errors. The
            // flag is only ever set to true, so a later failure cannot clear an earlier success.
            msg = if (c == 200) sent else fail
            if (c == 200) changed = true
        }
    }

    Dialog(
        onDismissRequest = { onClose(changed) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onClose(changed) }) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                    Text("#$n", style = MaterialTheme.typography.titleMedium)
                }
                d?.let { Text(it.toString()) }
                models.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                OutlinedTextField(
                    value = extra,
                    onValueChange = { extra = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = reply,
                    onValueChange = { reply = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Each tap sends the field values current at that moment. Repeated taps send
                // repeated requests.
                IconButton(onClick = { act { DevMode.sendReply(n, reply, extra) } }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                }
                if (msg.isNotEmpty()) Text(msg)
            }
        }
    }
}
