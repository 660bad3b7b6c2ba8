package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun UpdateNewsHost() {
    // The dialog exists only while the flag is set. Every exit path clears it through close().
    if (!UpdateNotify.show.value) return
    val ctx = LocalContext.current
    // A null value means no update is known. It switches the title, the Gomme row and the confirm
    // button.
    val lot = AppUpdate.found.value?.first
    fun close() { UpdateNotify.show.value = false }

    AlertDialog(
        onDismissRequest = { close() },
        title = { Text(if (lot != null) stringResource(R.string.upd_news_title, lot) else stringResource(R.string.upd_news_title_none)) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (lot != null) {
                    Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Gomme(Mood.GIFT, Modifier.width(72.dp), 64.dp)
                        Text(stringResource(R.string.upd_news_gomme), Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleSmall)
                    }
                }
                // Branch order matters: "searching" shows only while no update is known, so a
                // found update shows its notes even during a later check. Blank notes fall back to
                // the generic empty text.
                val txt = when {
                    lot == null && AppUpdate.state.value == "check" ->
                        stringResource(R.string.upd_news_searching)
                    lot == null ->
                        stringResource(R.string.upd_news_uptodate)
                    AppUpdate.news.value.isNotBlank() ->
                        AppUpdate.news.value
                    else ->
                        stringResource(R.string.upd_news_empty)
                }
                Text(txt)
            }
        },
        confirmButton = {
            if (lot != null) {
                // The dialog is hidden before the download starts.
                TextButton(onClick = {
                    close()
                    AppUpdate.download(ctx)
                }) {
        }
            }
        },
        dismissButton = {
            TextButton(onClick = { close() }) {
            }
        }
    )
}
