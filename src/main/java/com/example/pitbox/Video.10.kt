package com.example.pitbox

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource

// Any stored value other than "0" counts as checked; checking stores "" and unchecking stores "0".
@Composable
fun HudRookieChoice(onChange: (List<HudItem>) -> Unit) {
    // remember keeps this value across recompositions, so a change made to the stored pref
    // elsewhere is not shown until this leaves composition.
    var drv by remember { mutableStateOf(Prefs.str("hud_rk_driver") != "0") }
    var car by remember { mutableStateOf(Prefs.str("hud_rk_car") != "0") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The pref is stored before onChange runs, so HudLayout.current() is called after the new
        // choice is saved.
        Checkbox(drv, onCheckedChange = { drv = it; Prefs.putStr("hud_rk_driver", if (it) "" else "0"); onChange(HudLayout.current()) })
        Text(stringResource(R.string.hudr_driver))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(car, onCheckedChange = { car = it; Prefs.putStr("hud_rk_car", if (it) "" else "0"); onChange(HudLayout.current()) })
        Text(stringResource(R.string.hudr_car))
    }
    HintText(stringResource(R.string.hudr_hint))
}
