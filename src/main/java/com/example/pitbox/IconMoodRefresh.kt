package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ruft [IconMood.changeNow] im IO-Dispatcher auf und schreibt das Ergebnis in [iconLine];
 * bei Fehler oder null wird [noChange] gezeigt. */
suspend fun refreshIconLine(context: Context, noChange: String, iconLine: MutableState<String>) {
    // Runs off the main thread; a thrown exception becomes null, so noChange is shown.
    val s = withContext(Dispatchers.IO) { runCatching { IconMood.changeNow(context) }.getOrNull() }
    iconLine.value = s ?: noChange
}
