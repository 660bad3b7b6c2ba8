package com.example.pitbox

import android.content.Context

// Loads one map tile of the given style at the given zoom and tile coordinates.
internal suspend fun loadMapCanvasTileA(ctx: Context, style: String, tz: Int, tx: Int, ty: Int) {
    // The application context keeps the load from holding an Activity.
    Tiles.load(ctx.applicationContext, style, tz, tx, ty)
}
