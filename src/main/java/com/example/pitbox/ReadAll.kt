package com.example.pitbox

import android.content.Context
import android.net.Uri

/** Chaque bout de vidéo, lu une fois. */
private fun readAll(parts: List<Uri>, ctx: Context): List<Gpmf.Read?> =
    parts.map { Gpmf.read(ctx, it) }
