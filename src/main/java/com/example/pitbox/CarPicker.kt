package com.example.pitbox

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/**
 * Sentinel id placed after the garage cars. Choosing it opens the name dialog instead of calling
 * onPick, so no real car id may equal it.
 */
private const val OTHER = "__other__"

/** Sélecteur de voiture : les voitures du garage plus le choix « Autre » (nom libre),
 *  qui enregistre une voiture prêtée au garage et la sélectionne. */
@Composable
fun CarPicker(carId: String, onPick: (String) -> Unit) {
    val cars = Repo.data.cars
    var other by remember { mutableStateOf(false) }
    val lent = stringResource(R.string.car_lent)
    val unnamed = stringResource(R.string.car_unnamed)
    ChoiceRow(
        cars.map { car ->
            car.id to (car.name.ifBlank { unnamed } +
                if (car.ownership == "lent") " · " + lent else "")
        } + (OTHER to stringResource(R.string.l336_car_other)),
        carId,
        { id -> if (id == OTHER) other = true else onPick(id) })
    if (other) CarNameDialog(R.string.lent_car_title, { other = false }) { name ->
        newLentCar(name)?.let { c ->
            Repo.saveCar(c)
            RunLog.i("garage", "Voiture prêtée ajoutée au garage (choix « Autre »)")
            // Saved before onPick so the picked id is already in the garage. A
            // null result picks nothing, but the dialog still closes.
            onPick(c.id)
        }
        other = false
    }
}

/** Asks a car's name under [title]; OK stays disabled while the name is blank. */
@Composable
fun CarNameDialog(title: Int, onDismiss: () -> Unit, onName: (String) -> Unit) {
    // Remembered here, so the typed name is dropped when the dialog closes and starts empty each
    // time it reopens.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = { onName(name) }) { Text(stringResource(android.R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
        },
        title = { Text(stringResource(title)) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                label = { Text(stringResource(R.string.car_name)) },
                placeholder = { Text(stringResource(R.string.car_name_hint)) },
                singleLine = true)
        })
}

/**
 * La voiture prêtée créée depuis le choix « Autre ».
 * Nom vide (après trim) → null (aucune entrée au garage). `ownership = "lent"` marque l'entrée.
 */
fun newLentCar(name: String): Car? {
    // "  Clio " becomes "Clio". Whitespace-only input returns null, though the OK button already
    // stays disabled for blank names.
    val trimmed = name.trim().ifEmpty { null } ?: return null
    return Car(name = trimmed, ownership = "lent")
}
