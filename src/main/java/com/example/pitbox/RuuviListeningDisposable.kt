package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

/** Arrête l'écoute Ruuvi quand la composition s'arrête, si elle avait été lancée (`ok`). */
class RuuviListeningDisposable(private val ok: Boolean) : DisposableEffectResult {
    override fun dispose() {
        if (ok) Ruuvi.stop()
    }
}
