package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// Quand la fenêtre se ferme : on retire l'action des touches de volume.
internal class ClearVolumeKeysOnDispose : DisposableEffectResult { override fun dispose() { VolumeKeys.go = null } }
