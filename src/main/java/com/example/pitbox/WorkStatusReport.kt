package com.example.pitbox

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager

/**
 * Zeilen für den Hintergrund-Status-Block: für jede nassync-Arbeit sowie pitbox_update_check
 * und icon_mood_hours der Zustand der letzten [WorkInfo] und deren runAttemptCount;
 * ohne WorkInfo wird [none] gezeigt.
 */
fun workStatusReport(ctx: Context, stateFmt: String, none: String): String {
    val wm = WorkManager.getInstance(ctx)
    val names = listOf("hourly", "now", "app_chain", "change", "open", "net", "retry_a", "retry_b",
        "app_day_end", "app_after_session").map { "nassync_$it" } + listOf("pitbox_update_check", "icon_mood_hours")
    return names.joinToString("\n") { n ->
        val infos = runCatching { wm.getWorkInfosForUniqueWork(n).get() }.getOrDefault(emptyList())
        val st = infos.lastOrNull()
        // stateFmt gets name, state, attempt count, in that order.
        String.format(stateFmt, n, st?.state?.name ?: none, st?.runAttemptCount ?: 0)
    }
}
