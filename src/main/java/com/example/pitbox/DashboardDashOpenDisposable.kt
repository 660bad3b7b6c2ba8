package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

/** À la sortie de l'écran, le tableau de bord n'est plus marqué ouvert. */
class DashboardDashOpenDisposable : DisposableEffectResult {
    override fun dispose() { ButtonMap.dashOpen = false }
}
