/*
 * On dispose, removes the first matching text from the shared list.
 */
package com.example.pitbox

import androidx.compose.runtime.DisposableEffectResult

private class InfoHintDisposable(
    private val l: MutableList<String>,
    private val text: String,
) : DisposableEffectResult {
    override fun dispose() { l.remove(text) }
}
