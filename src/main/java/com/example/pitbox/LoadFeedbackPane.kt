/*
 * Fetches the next feedback page off the main thread, then appends its items and stores its suite
 * value.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFeedbackPane(
    after: String?,
    filter: MutableState<String?>,
    pagedItems: MutableState<List<DevMode.Item>>,
    pagedSuite: MutableState<String?>,
) {
    // A null page leaves both states unchanged.
    withContext(Dispatchers.IO) { listPagesFor(after, filter) }?.let { page ->
        pagedItems.value = pagedItems.value + page.items
        pagedSuite.value = page.suite
    }
}
