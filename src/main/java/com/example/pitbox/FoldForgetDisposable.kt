/*
 * Removes the key from Folds when the effect leaves composition.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

private class FoldForgetDisposable(private val key: String) : DisposableEffectResult {
    override fun dispose() { Folds.forget(key) }
}
