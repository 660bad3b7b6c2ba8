/*
 * Calls Modern.setPreview(false) when the Compose effect holding it is disposed.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

internal class TileEditorPreviewDisposer : DisposableEffectResult {
    override fun dispose() {
        Modern.setPreview(false)
    }
}
