package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Les tailles par type de contenu, lues hors du fil graphique ; en cas
 * d'échec, une carte vide.
 */
suspend fun loadBackupSizes(ctx: Context): Map<String, Long> = withContext(Dispatchers.IO) {
    // If sizes throws, the screen gets an empty map instead of an error.
    runCatching { BackupRoutes.sizes(ctx) }.getOrDefault(emptyMap())
}
