/*
 * Computes an entry's capture-size label on the IO dispatcher and stores it in the given state.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCaptureSize(n: Int, extra: MutableState<String>) {
    val label = withContext(Dispatchers.IO) { captureSizeLabel(n) }
    // A missing entry or capture shows "—" rather than a blank.
    extra.value = (label ?: "").ifEmpty { "—" }
}
