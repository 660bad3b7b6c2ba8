package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ruft [IconMood.restoreDefault] im IO-Dispatcher auf und schreibt das Ergebnis in [restoreLine];
 * bei Fehler oder null wird [restoreDone] gezeigt. */
suspend fun refreshRestoreLine(context: Context, restoreDone: String, restoreLine: MutableState<String>) {
    // Runs off the main thread; a thrown exception also becomes null, so restoreDone is shown.
    val s = withContext(Dispatchers.IO) { runCatching { IconMood.restoreDefault(context) }.getOrNull() }
    restoreLine.value = s ?: restoreDone
}
