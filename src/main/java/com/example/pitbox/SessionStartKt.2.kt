package com.example.pitbox

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.launch

private fun readGear(st: MutableState<List<String>>): List<String> = st.value
private fun writeGear(st: MutableState<List<String>>, v: List<String>) { st.value = v }

private fun readShowExt(st: MutableState<Boolean>): Boolean = st.value
private fun writeShowExt(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readChoosing(st: MutableState<Boolean>): Boolean = st.value
private fun writeChoosing(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readFraming(st: MutableState<Boolean>): Boolean = st.value
private fun writeFraming(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readCamLens(st: MutableState<String>): String = st.value
private fun writeCamLens(st: MutableState<String>, v: String) { st.value = v }
private fun readNoPrev(st: MutableState<Boolean>): Boolean = st.value
private fun writeNoPrev(st: MutableState<Boolean>, v: Boolean) { st.value = v }
private fun readQCar(st: MutableState<String>): String = st.value
private fun writeQCar(st: MutableState<String>, v: String) { st.value = v }

// Marks the session-start screen as open while the dialog is shown.
private fun DisposableEffectScope.screenOpenEffect(): DisposableEffectResult {
    SessionStart.screenOpen = true
    // This is paired with the call above, so the flag clears whenever the effect leaves
    // composition.
    return onDispose { SessionStart.screenOpen = false }
}

private fun DisposableEffectScope.jobEffect(
    ctx: Context,
    goproReady: Boolean,
): DisposableEffectResult {
    // The background job runs on the application context, not the dialog's own `ctx`.
    val app = ctx.applicationContext
    // Whether a job starts depends only on the goproReady value passed when this effect starts.
    val job = if (goproReady) {
        PitBoxApp.scope.launch { sessionStartDialogJob(app) }
    } else null
    // The notification is removed even when no job was launched. With goproReady false, job is
    // null and the cancel call is skipped.
    return onDispose { job?.cancel(); removeNotify(app, RecSetup.SESSION_NOTIF_ID) }
}

private fun DisposableEffectScope.keepScreenOnEffect(dialogView: View): DisposableEffectResult {
    dialogView.keepScreenOn = true
    return onDispose { dialogView.keepScreenOn = false }
}

@Composable
private fun sessionStartDialogBody(
    dayId: String,
    ctx: Context,
    gearDelegate: MutableState<List<String>>,
    onDismiss: () -> Unit,
    askCar: Boolean,
    qCarDelegate: MutableState<String>,
    framingDelegate: MutableState<Boolean>,
    choosingDelegate: MutableState<Boolean>,
    showExtDelegate: MutableState<Boolean>,
    camLensDelegate: MutableState<String>,
    noPrevDelegate: MutableState<Boolean>,
) {
    // The flag is set on the view this body is composed in. It keeps the screen awake only while
    // that view is attached and visible.
    val dialogView = LocalView.current
    // Keyed on Unit, so the flag is set once when the body enters composition and cleared when it
    // leaves, not on each recomposition.
    DisposableEffect(Unit) { keepScreenOnEffect(dialogView) }
    Surface(
        modifier = Modifier.fillMaxSize().volumeKeys(),
        color = MaterialTheme.colorScheme.background,
    ) { sessionStartDialogContent(dayId, ctx, gearDelegate, onDismiss, askCar, qCarDelegate, framingDelegate, choosingDelegate, showExtDelegate, camLensDelegate, noPrevDelegate) }
}
