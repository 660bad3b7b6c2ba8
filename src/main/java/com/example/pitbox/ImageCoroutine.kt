package com.example.pitbox

import android.content.Context
import android.net.Uri

/** Build the HUD image for the session; null when that fails. */
internal fun buildLapImage(ctx: Context, session: TrackSession): Uri? = try {
    // Any Throwable, errors included, gives null, the same as having no HUD data.
    val shown = HudData.build(ctx, session)
    shown?.let {LapImage.make(ctx, session, it)}
} catch (e: Throwable) {
            null}
