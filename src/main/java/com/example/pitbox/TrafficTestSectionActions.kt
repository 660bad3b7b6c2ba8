/*
 * Two suspend helpers drive the traffic-scan section's Compose state. checkModel downloads the
 * model on the IO dispatcher, and runTrafficScan scans a video on its own single-thread executor.
 * Both stream progress fractions into busy and set it back to null when the work ends. Then they
 * publish the outcome: a model flag plus a failure message, or the scan's text in out.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/** Téléchargement du modèle. */
suspend fun checkModel(
    ctx: Context, busy: MutableState<Float?>,
    hasModel: MutableState<Boolean>, out: MutableState<String>,
) {
    val ok = withContext(Dispatchers.IO) {
        TrafficScan.download(ctx) { f -> busy.value = f }
    }
    busy.value = null
    hasModel.value = ok
    if (!ok) out.value = ctx.getString(R.string.trf_download_fail)
}

/**
 * Scan d'une vidéo, lancé sur UN thread background dédié, arrêté ensuite.
 */
suspend fun runTrafficScan(
    ctx: Context, uri: Uri, gpu: Boolean,
    busy: MutableState<Float?>, out: MutableState<String>,
) {
    val ex = Executors.newSingleThreadExecutor()
    // The finally block shuts the executor down even if the scan throws, so its dedicated thread
    // does not outlive the call.
    val r = try {
        withContext(ex.asCoroutineDispatcher()) {
            TrafficScan.run(ctx, uri, gpu) { f -> busy.value = f }
        }
    } finally { ex.shutdown() }
    busy.value = null
    out.value = r.text()
}
