package com.example.pitbox

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Decodes a downsampled thumbnail; null if the stream can't be opened or decoded.
fun loadUriThumb(ctx: Context, uri: Uri): ImageBitmap? = runCatching {
    // inSampleSize 8 shrinks each side eightfold, so 4000x3000 decodes to 500x375; use closes the
    // stream even if decoding fails.
    ctx.contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply { inSampleSize = 8 })
            ?.asImageBitmap()
    }
}.getOrNull()
