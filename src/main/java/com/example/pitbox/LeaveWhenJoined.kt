package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Job

/** Quitte le réseau de la GoPro une fois la tentative de connexion terminée. */
internal suspend fun leaveWhenJoined(job: Job, app: Context?) {
    job.join()
    // Waits for the join attempt to end before leaving; app must not be null.
    GoProNet.leave(app!!, "aperçu prêt")
}
