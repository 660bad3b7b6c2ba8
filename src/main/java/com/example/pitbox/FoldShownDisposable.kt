/*
 * On dispose, drops the key from the Folds.shown collection.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

private class FoldShownDisposable(private val key: String) : DisposableEffectResult {
    override fun dispose() { Folds.shown.remove(key) }
}
