package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp

@Composable
fun ObdReadersList(onConnect: (String) -> Unit) {
    // Read so the list recomposes when the known readers change.
    ObdKnown.tick.intValue
    val ctx = LocalContext.current
    val readers = ObdKnown.list
    var renaming by remember { mutableStateOf<ObdKnown.Reader?>(null) }
    var linking by remember { mutableStateOf<ObdKnown.Reader?>(null) }
    var forgetting by remember { mutableStateOf<ObdKnown.Reader?>(null) }

    // When no readers are known, nothing is drawn, not even the title or an open dialog.
    if (readers.isEmpty()) return
    CardTitle(stringResource(R.string.obdk_title))

    for (r in readers) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(r.label(), fontWeight = FontWeight.Bold)
            val car = Repo.car(r.carId)
            // The device name is shown as a second detail only when a nickname is set and the
            // device name is non-blank. Otherwise it stays null and listOfNotNull drops it.
            val name = if (r.nick.isNotBlank() && r.device.isNotBlank()) r.device else null
            val link = if (car == null) stringResource(R.string.obdk_no_car)
                else stringResource(R.string.obdk_car_of, car.name.ifBlank { car.model })
            HintText(listOfNotNull(name, link).joinToString(" · "))
            ButtonRow {
                PSecondaryButton(stringResource(R.string.obdk_connect), onClick = { onConnect(r.address) })
                PSecondaryButton(stringResource(R.string.obdk_rename), onClick = { renaming = r })
            }
            ButtonRow {
                PSecondaryButton(stringResource(R.string.obdk_link), onClick = { linking = r })
                PSecondaryButton(stringResource(R.string.obdk_forget), onClick = { forgetting = r })
            }
        }
    }

    // The field state is keyed by address, so opening rename for another reader starts from that
    // reader's nickname. Input is cut to 40 characters.
    renaming?.let { r ->
        var name by remember(r.address) { mutableStateOf(r.nick) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.obdk_rename_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.obdk_rename_label)) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    ObdKnown.list = ObdKnown.rename(ObdKnown.list, r.address, name)
                    renaming = null
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    linking?.let { r ->
        ObdLinkDialog(r) { linking = null }
    }

    // Both buttons forget the reader, and the second one also opens the system Bluetooth settings.
    // Dismissing the dialog by tapping outside forgets nothing.
    forgetting?.let { r ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            title = { Text(stringResource(R.string.obdk_forget_title, r.label())) },
            text = { Text(stringResource(R.string.obdk_forget_hint)) },
            confirmButton = {
                TextButton(onClick = {
                    ObdKnown.forget(r.address)
                    forgetting = null
                }) { Text(stringResource(R.string.obdk_forget)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    ObdKnown.forget(r.address)
                    forgetting = null
                    ObdKnown.openBluetoothSettings(ctx)
                }) { Text(stringResource(R.string.obdk_forget_os)) }
            },
        )
    }
}

@Composable
fun ObdOtherCarAsk(dayId: String) {
    ObdKnown.tick.intValue
    // The question is asked only while the state string is exactly "connected", and not again once
    // the day is marked OK.
    if (Obd.state.value != "connected") return
    if (ObdKnown.okForDay(dayId)) return
    val dayCar = ObdKnown.dayCarId
    // The reader must also be in the known list, otherwise nothing is shown.
    val other = ObdKnown.otherCar(ObdKnown.list, Prefs.obdAddress, dayCar) ?: return
    val r = ObdKnown.list.firstOrNull { it.address == Prefs.obdAddress } ?: return
    // Car ids with no matching car show as an empty string.
    val name = remember { { id: String -> Repo.car(id)?.let { it.name.ifBlank { it.model } } ?: "" } }
    GommeMsg(stringResource(R.string.obdk_other_car, r.label(), name(other), name(dayCar)), Mood.CALM)
    ButtonRow {
        PSecondaryButton(stringResource(R.string.obdk_ok_day), onClick = { ObdKnown.setOkForDay(dayId) })
        PSecondaryButton(stringResource(R.string.obdk_link_here), onClick = {
            ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, dayCar)
        })
    }
}

@Composable
fun ObdLinkDialog(r: ObdKnown.Reader, onDone: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.obdk_link_title)) },
        text = {
            Column {
                HintText(stringResource(R.string.obdk_link_hint))
                TextButton(onClick = {
                    ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, "")
                    onDone()
                }) { Text(stringResource(R.string.obdk_unlink)) }
                for (car in Repo.data.cars) {
                    TextButton(onClick = {
                        ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, car.id)
                        onDone()
                    }) { Text((if (car.id == r.carId) "✓ " else "") + car.name.ifBlank { car.model }) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.action_close)) } },
    )
}

@Composable
fun ObdConnectedCar(address: String) {
    ObdKnown.tick.intValue
    // An empty address never matches, even if a stored reader has an empty address.
    val r = ObdKnown.list.firstOrNull { it.address == address && address.isNotEmpty() } ?: return
    var linking by remember { mutableStateOf(false) }
    val car = Repo.car(r.carId)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val link = if (car == null) stringResource(R.string.obdk_no_car)
            else stringResource(R.string.obdk_car_of, car.name.ifBlank { car.model })
        HintText(r.label() + " · " + link, Modifier.weight(1f))
        PSecondaryButton(stringResource(R.string.obdk_link), onClick = { linking = true })
    }
    if (linking) ObdLinkDialog(r) { linking = false }
}
