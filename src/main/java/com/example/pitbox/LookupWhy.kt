/*
 * Any exception from Gpmf.read becomes null before AutoCalage.why builds the text.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri

suspend fun lookupWhy(ctx: Context, uri: Uri): String =
    AutoCalage.why(runCatching { Gpmf.read(ctx, uri) }.getOrNull())
