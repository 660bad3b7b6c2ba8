package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

// onDispose do HudEditorDialog: desliga o preview e o fim de edição.
class HudEditorDisposeResult : DisposableEffectResult {
    /**
     * Both flags are turned off on every dispose, whatever state the editor had.
     */
    override fun dispose() { Modern.setPreview(false); MarkHud.editEnd = false }
}
