package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import kotlin.Triple

/**
 * Only the second element is read, and it must be a Number or the cast throws ClassCastException.
 * Its value is returned unchanged, with no clamping to 0..1.
 */
fun ctekCardBusyFraction(busy: Triple<*, *, *>): Float {
    return (busy.second as Number).toFloat()
}

fun ctekCardReadClick(ctx: Context, car: Car): Unit {
    Ctek.read(ctx, car)
    return Unit
}

private fun ctekCardRange(rangeDelegate: MutableState<Int>): Int {
    return rangeDelegate.value
}

private fun setCtekCardRange(rangeDelegate: MutableState<Int>, newValue: Int) {
    rangeDelegate.value = newValue
}

/**
 * Same effect as ctekCardRangeSelected: both just store the value.
 */
fun ctekCardRangeChanged(rangeDelegate: MutableState<Int>, value: Int): Unit {
    setCtekCardRange(rangeDelegate, value)
    return Unit
}

fun ctekCardRangeSelected(rangeDelegate: MutableState<Int>, value: Int): Unit {
    setCtekCardRange(rangeDelegate, value)
    return Unit
}

@Composable
fun CtekSettingsCard() {
    val ctx = LocalContext.current
    // Seeded from CtekOn.on only on first composition. ctekUseChanged writes both the state and
    // CtekOn.on so the two stay equal.
    val onDelegate = remember { mutableStateOf(CtekOn.on) }
    PCard {
        ctekSettingsCardBody(ctx, onDelegate)
    }
}

private fun ctekSettingsOn(onDelegate: MutableState<Boolean>): Boolean {
    return onDelegate.value
}

private fun setCtekSettingsOn(onDelegate: MutableState<Boolean>, value: Boolean) {
    onDelegate.value = value
}

@Composable
fun ColumnScope.ctekSettingsCardBody(ctx: Context, onDelegate: MutableState<Boolean>) {
    // Both confirmation dialogs start hidden.
    val initial = false
    CardTitle(stringResource(R.string.ctek_title))
    val s = stringResource(R.string.ctek_use)
    val z = ctekSettingsOn(onDelegate)
    SwitchRow(s, z, onChange = { value ->
        ctekUseChanged(onDelegate, value)
    }, hint = stringResource(R.string.ctek_use_hint))
    // The car list and the background switch are only shown while Ctek is enabled.
    if (!(ctekSettingsOn(onDelegate))) return
    Repo.data.cars.forEach { car ->
        val carName = car.name.ifBlank { car.model }
        Text(carName, fontWeight = FontWeight.SemiBold)
        if (Ctek.valid(car.ctekCode)) {
            // Only the last four characters of the normalized code are shown. A shorter code is
            // shown whole.
            HintText(stringResource(R.string.ctek_code_set, Ctek.norm(car.ctekCode).takeLast(4)))
            // Confirmation dialog flags, reset whenever the car id changes.
            val forgetDelegate = remember(car.id) { mutableStateOf(initial) }
            val espDelegate = remember(car.id) { mutableStateOf(initial) }
            ButtonRow {
                ctekButtonRowContent(espDelegate, forgetDelegate)
            }
            if (ctekEspShown(espDelegate)) AlertDialog(onDismissRequest = {
                ctekEspDismiss(espDelegate)
            }, confirmButton = {
                ctekEspConfirmButton(espDelegate)
            }, title = { Text(stringResource(R.string.ctek_esp_title)) }, text = {
                ctekEspConfirmText(car)
            })
            if (ctekForgetShown(forgetDelegate)) AlertDialog(onDismissRequest = {
                ctekForgetDismiss(forgetDelegate)
            }, confirmButton = {
                ctekForgetConfirm(car, forgetDelegate)
            }, dismissButton = {
                ctekForgetDismissButton(forgetDelegate)
            }, text = { Text(stringResource(R.string.ctek_forget_text)) })
        } else {
            CtekCodeEntry(car.id)
        }
    }
    // This state is only composed while Ctek is enabled, so turning Ctek off and on again drops
    // it. It is then seeded again from CtekBg.on.
    val bgDelegate = remember { mutableStateOf(CtekBg.on) }
    val s1 = stringResource(R.string.ctek_bg)
    val z1 = ctekBgOn(bgDelegate)
    SwitchRow(s1, z1, onChange = { value ->
        ctekBgChanged(ctx, bgDelegate, value)
    }, hint = stringResource(R.string.ctek_bg_hint))
}

/**
 * Updates the local state that drives recomposition, then stores the same value in CtekOn.on.
 */
fun ctekUseChanged(onDelegate: MutableState<Boolean>, value: Boolean): Unit {
    setCtekSettingsOn(onDelegate, value)
    CtekOn.on = value
    return Unit
}

private fun ctekForgetShown(forgetDelegate: MutableState<Boolean>): Boolean {
    return forgetDelegate.value
}

private fun setCtekForgetShown(forgetDelegate: MutableState<Boolean>, value: Boolean) {
    forgetDelegate.value = value
}

private fun ctekEspShown(espDelegate: MutableState<Boolean>): Boolean {
    return espDelegate.value
}

private fun setCtekEspShown(espDelegate: MutableState<Boolean>, value: Boolean) {
    espDelegate.value = value
}
