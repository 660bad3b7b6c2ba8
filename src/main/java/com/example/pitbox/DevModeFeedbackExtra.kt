/*
 * Loads the journal for item n on the IO dispatcher and stores it in extra, showing a dash when
 * there is none.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun devModeFeedbackExtra(n: Int, extra: MutableState<String>) {
    val j: String =
        withContext(Dispatchers.IO, {
            val d: DevMode.Detail? = DevMode.detail(n, "journal")
            if (d != null) d.journal else null
        }).orEmpty()
    // A null detail, null journal or empty journal all show the dash.
    extra.value = if (j.isEmpty()) "—" else j
}
