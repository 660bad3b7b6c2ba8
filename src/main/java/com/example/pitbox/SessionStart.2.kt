package com.example.pitbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Maps a gear id to its display string; unknown ids fall back to the heart-rate label.
@Composable
fun gearName(id: String) = stringResource(when (id) {
    "racebox" -> R.string.st_racebox
    "extgps" -> R.string.l330_extgps
    "obd" -> R.string.st_obd
    "gopro" -> R.string.st_gopro
    "phonecam" -> R.string.st_phonecam
    else -> R.string.st_hr
})
