/*
 * Shows a red warning banner while GoPro mode is selected and Wi-Fi is off, with a button that
 * opens the system Wi-Fi panel. wifiOn reads the adapter state. WifiOffBanner keeps that state in
 * remembered Compose state and refreshes it from a coroutine tied to the gopro flag. The button
 * calls openWifiPanel. Once Wi-Fi is back on, the banner disappears on the next poll.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Wi-Fi activé ? (erreur → on suppose oui). */
fun wifiOn(ctx: Context): Boolean = runCatching {
    val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
    // A null WifiManager gives false here, so the banner shows; only a thrown exception falls back
    // to true.
    wm?.isWifiEnabled == true
}.getOrDefault(true)

/** Ouvre le panneau "Wi-Fi rapide" ; les erreurs sont ignorées. */
fun openWifiPanel(ctx: Context) {
    val i = Intent(Settings.Panel.ACTION_WIFI)
    // NEW_TASK lets this start from a non-activity context; if no activity handles the panel,
    // nothing happens.
    runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Bandeau affiché tant que la GoPro est sélectionnée et le Wi-Fi coupé.
 * L'état du Wi-Fi est sondé toutes les 2 s. */
@Composable
fun WifiOffBanner(gopro: Boolean) {
    val ctx = LocalContext.current
    // Read once synchronously so the first frame is right before the loop's first poll.
    var on by remember { mutableStateOf(wifiOn(ctx)) }
    // Keyed on gopro: a change cancels the old loop, and with gopro false the loop never runs, so
    // on stays stale while hidden.
    LaunchedEffect(gopro) {
        while (gopro) {
            on = wifiOn(ctx)
            delay(2_000)
        }
    }
    // Returning before any UI emits nothing, so the banner takes no space.
    if (!gopro || on) return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFB3261E)).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.wifi_off_title),
            color = Color.White, fontWeight = FontWeight.Bold,
        )
        Text(stringResource(R.string.wifi_off_text), color = Color.White)
        Button(
            onClick = {
                openWifiPanel(ctx)
                RunLog.i("gopro", "Wi-Fi coupé : panneau Wi-Fi ouvert")
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White, contentColor = Color(0xFFB3261E),
            ),
        ) { Text(stringResource(R.string.wifi_off_fix)) }
    }
}
