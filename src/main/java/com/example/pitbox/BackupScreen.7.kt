package com.example.pitbox

import androidx.compose.runtime.MutableState

// Callbacks used by BackupWhenCard: they update the card's switch state and push the
// full-charging and online-roaming flags to VideoNas and Prefs.

private fun onFullChargingToggle(chState: MutableState<Boolean>) {
    chState.value = !chState.value
    // Read after the flip, so VideoNas always gets the value the switch now shows, not the
    // previous one.
    VideoNas.fullCharging = chState.value
}

private fun onFullChargingChanged(chState: MutableState<Boolean>, isChecked: Boolean) {
    chState.value = isChecked
    VideoNas.fullCharging = isChecked
}

private fun onRoamingChanged(roamState: MutableState<Boolean>, isChecked: Boolean) {
    roamState.value = isChecked
    Prefs.onlineRoaming = isChecked
}
