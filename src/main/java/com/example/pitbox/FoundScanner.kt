package com.example.pitbox

import android.content.Context

/* ════════════════════════════════════════════════════════════════════════
 * Scan Found · local — runs Orphans.scan(ctx)
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun scanFound(ctx: Context): Orphans.Found? {
    // Any failure during the scan yields null instead of propagating.
    return runCatching { Orphans.scan(ctx) }.getOrNull()
}
