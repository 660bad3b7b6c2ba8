package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Noms des quatre roues, dans l'ordre des relevés : AVG, AVD, ARG, ARD. */
@Composable
fun wheelNames(): List<String> = listOf(
    stringResource(R.string.wheel_fl), stringResource(R.string.wheel_fr),
    stringResource(R.string.wheel_rl), stringResource(R.string.wheel_rr),
)
