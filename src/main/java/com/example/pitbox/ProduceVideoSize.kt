/*
 * Producer for Compose produceState that sets the state to videoSize's pair for the uri, computed
 * on Dispatchers.IO off the caller's thread.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Pair<Int, Int>>.produceVideoSize(ctx: Context, uri: Uri) {
    value = withContext(Dispatchers.IO) { videoSize(ctx, uri) }
}
