package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// Quand l'écran de départ se ferme sans trace en cours : on lâche le récepteur GPS Bluetooth.
internal class StopExtGpsOnDispose : DisposableEffectResult {
    override fun dispose() {
        SessionStart.screenOpen = false
        // Phone GPS state "on" keeps the Bluetooth receiver; stop it only if it is active.
        if (PhoneGps.state.value != "on" && ExtGps.active) { ExtGps.stop(); RunLog.i("gpsext", "Écran de départ fermé sans trace : GPS Bluetooth coupé") }
    }
}
