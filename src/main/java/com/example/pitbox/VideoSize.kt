/*
 * Suspend wrapper returning VideoOverlay.size for the uri, called by produceVideoSize.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri

suspend fun videoSize(ctx: Context, uri: Uri): Pair<Int, Int> = VideoOverlay.size(ctx, uri)
