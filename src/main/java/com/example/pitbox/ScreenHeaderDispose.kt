package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

/** Clears the header state declared by [WideHeader] when that screen leaves composition. */
class ScreenHeaderDispose(private val target: Any) : DisposableEffectResult {
    /**
     * Runs on leaving composition; clears the header state registered under target.
     */
    override fun dispose() = WideHeader.clear(target)
}
