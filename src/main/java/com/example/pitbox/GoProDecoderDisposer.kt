/*
 * Stops the given decoder when the Compose effect is disposed.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

class GoProDecoderDisposer(private val decoder: GoProDecoder) : DisposableEffectResult { override fun dispose() = decoder.stop() }
