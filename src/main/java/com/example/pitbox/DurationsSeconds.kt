package com.example.pitbox

import android.content.Context
import android.net.Uri

/** Durée de chaque bout, en secondes. */
private fun durationsSeconds(ctx: Context, parts: List<Uri>): List<Double> =
    parts.map { (Montage.durationMs(ctx, it) ?: 0L) / 1000.0 }
