/*
 * Detaches the surface provider from a CameraX Preview when the Compose effect is disposed.
 */
package com.example.pitbox

import androidx.camera.core.Preview
import androidx.compose.runtime.DisposableEffectResult

class PreviewSurfaceDisposer(private val preview: Preview) : DisposableEffectResult {
    override fun dispose() { preview.setSurfaceProvider(null) }
}
