package com.example.pitbox

import android.content.Context
import android.provider.Settings

/** Bewegungs-Akzessibilität: respektiert die systemweite
 * „Animationen entfernen"-Einstellung — Global animator_duration_scale == 0 →
 * reduzierte Bewegung. Standard-Skala 1.0 bzw. Lesefehler → volle Animation. */
object Motion {
    fun reduced(ctx: Context): Boolean = runCatching {
        // A missing setting reads as 1f, and only an exact 0 counts as reduced motion.
        Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }.getOrDefault(false)
}
