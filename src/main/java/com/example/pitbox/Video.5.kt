package com.example.pitbox

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Another version of the clip fetch: GoProFetch.fetchClip exists nowhere. GoProFetchSection (Video.kt)
// fetches a clip through goProFetchClip; the rest of this piece is in Video.kt.
/** Fetches the single clip [n] and hands the resulting file to [onVideo]. */
private fun startClip(
    scope: CoroutineScope,
    ctx: Context,
    s: TrackSession,
    full: MutableState<Boolean>,
    onVideo: suspend (java.io.File) -> Unit,
    n: String,
): Job = scope.launch {
    // The quality is read when the coroutine runs, not when the clip was picked.
    val file = GoProFetch.fetchClip(ctx.applicationContext, s.id, n, isFull(full))
    // If no file comes back, onVideo is never called and the job just ends.
    if (file != null) onVideo(file)
}
