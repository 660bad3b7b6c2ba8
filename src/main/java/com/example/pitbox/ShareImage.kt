/*
 * Builds the session's lap image on Dispatchers.IO and shares it; when building returns null,
 * nothing is shared and result is set to "fail".
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun shareImage(ctx: Context, session: TrackSession, result: MutableState<String>) {
    val image = withContext(Dispatchers.IO) { buildLapImage(ctx, session) }
    if (image != null) LapImage.share(ctx, image) else result.value = "fail"
}
