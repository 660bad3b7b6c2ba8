package com.example.pitbox

import android.content.Context

/* ════════════════════════════════════════════════════════════════════════
 * Scan Found · NAS — runs Orphans.scanNas(ctx), null on failure
 * ════════════════════════════════════════════════════════════════════════ */
suspend fun scanNas(ctx: Context): Orphans.NasFound? {
    // runCatching also catches CancellationException, so a cancelled scan returns null.
    return runCatching { Orphans.scanNas(ctx) }.getOrNull()
}
