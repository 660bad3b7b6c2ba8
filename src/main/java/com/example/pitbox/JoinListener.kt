/*
 * Bridges a Media3 Transformer export to a coroutine: whoever awaits the deferred gets true on
 * completion, or false after the export error code is logged.
 */
package com.example.pitbox

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CompletableDeferred

/** Signale la fin du recollage ; les erreurs sont loguées. */
private class JoinListener(
    private val done: CompletableDeferred<Boolean>,
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, r: ExportResult) {
        done.complete(true)
    }
    override fun onError(composition: Composition, r: ExportResult, e: ExportException) {
        RunLog.e("gopro", "Recollage : ${e.errorCodeName}", e)
        // Completing normally with false lets the awaiting caller branch on the result instead of
        // catching an exception.
        done.complete(false)
    }
}
