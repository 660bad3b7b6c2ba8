/*
 * Producer for Compose produceState that sets the state to videoSource's result for the uri, which
 * may be null, computed on Dispatchers.IO.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<VidSize.Src?>.produceVideoSource(ctx: Context, uri: Uri) {
    value = withContext(Dispatchers.IO) { videoSource(ctx, uri) }
}
