package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Choix d'un circuit dans la liste embarquée ([Circuits]), avec recherche par nom.
 *  [country] limite la liste à un pays ; vide = tous les pays. */
@Composable
fun CircuitPicker(country: String, onDismiss: () -> Unit, onPick: (Circuit) -> Unit) {
    val ctx = LocalContext.current
    val all = remember(country) { if (country.isBlank()) Circuits.all(ctx) else Circuits.of(ctx, country) }
    var query by remember { mutableStateOf("") }
    val shown = all.filter { Search.norm(it.name).contains(Search.norm(query.trim())) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.circuit_search)) },
        text = {
            Column {
                OutlinedTextField(query, { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.circuit_search_hint)) })
                if (shown.isEmpty()) HintText(stringResource(R.string.circuit_none))
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(shown) { c ->
                        Text("${c.name} (${c.country})", Modifier.fillMaxWidth().clickable { onPick(c) }.padding(vertical = 10.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
