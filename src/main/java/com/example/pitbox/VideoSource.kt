/*
 * Suspend wrapper returning VidSize.source for the uri, possibly null, called by
 * produceVideoSource.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri

suspend fun videoSource(ctx: Context, uri: Uri): VidSize.Src? = VidSize.source(ctx, uri)
