/*
 * On disposal, leaves the GoPro preview network after the pending join job finishes, using the
 * app-wide scope.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LeaveOnDispose(private val job: Job?, private val app: Context?) : DisposableEffectResult {
    override fun dispose() { job?.let { PitBoxApp.scope.launch { leaveWhenJoined(it, app) } } }
}
