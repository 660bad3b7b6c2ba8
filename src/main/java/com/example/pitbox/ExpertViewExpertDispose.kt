/*
 * When the effect is disposed, sets WidePlayer.inExpert back to false.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

internal class ExpertViewExpertDispose : DisposableEffectResult {

    override fun dispose() {
        WidePlayer.inExpert.value = false
    }
}
