package com.example.pitbox

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun isFull(full: MutableState<Boolean>): Boolean = full.value

private fun setFull(full: MutableState<Boolean>, value: Boolean) {
    full.value = value
}

/** Starts the GoPro fetch for this track in the chosen quality. */
private fun startFetch(ctx: Context, s: TrackSession, full: MutableState<Boolean>) {
    // The quality is read at the moment the fetch starts.
    GoProFetch.start(ctx.applicationContext, s.id, isFull(full))
}

private fun waitFullValue(waitFull: MutableState<Boolean?>): Boolean? = waitFull.value

private fun setWaitFull(waitFull: MutableState<Boolean?>, value: Boolean?) {
    waitFull.value = value
}

/** Fetches the single clip [n] and hands the resulting file to [onVideo]. */
private fun startClip(
    scope: CoroutineScope,
    ctx: Context,
    s: TrackSession,
    full: MutableState<Boolean>,
    onVideo: suspend (java.io.File) -> Unit,
    n: String,
): Job = scope.launch {
    // The quality is read when the coroutine runs, not when the clip was picked.
    val file = GoProFetch.fetchClip(ctx.applicationContext, s.id, n, isFull(full))
    // If no file comes back, onVideo is never called and the job just ends.
    if (file != null) onVideo(file)
}

/** Permission dialog result: bump the permission tick so the UI re-reads grants, then start. */
private fun onPermissionsResult(start: () -> Unit, result: Map<String, Boolean>) {
    // start() runs whether or not anything was granted; the result map is not read.
    AppPermissions.tick.intValue += 1
    start()
}

/** Remembers the chosen quality and asks for any missing permissions first (unless over USB). */
private fun go(
    perms: List<AppPermissions.Perm>,
    usb: Boolean,
    ask: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    start: () -> Unit,
    full: MutableState<Boolean>,
    waitFull: MutableState<Boolean?>,
    ctx: Context,
    withFull: Boolean,
) {
    // Store the quality before any permission request, because start() may run later from the
    // permission callback and reads it from this state then.
    setFull(full, withFull)
    setWaitFull(waitFull, withFull)
    // Perms without a permission string are dropped, so they never trigger a request.
    val missing = perms.filter { !AppPermissions.granted(ctx, it) }.mapNotNull { it.permission }
    // Over USB no permissions are requested, and whatever is missing is ignored.
    if (!usb && missing.isNotEmpty()) {
        ask.launch(missing.toTypedArray())
    } else start()
}

private fun isAskUsb(askUsb: MutableState<Boolean>): Boolean = askUsb.value

private fun setAskUsb(askUsb: MutableState<Boolean>, value: Boolean) {
    askUsb.value = value
}

private fun confirmUsb(go: (Boolean) -> Unit, askUsb: MutableState<Boolean>) {
    // Hide the dialog first so it is gone even if go() opens a permission request.
    setAskUsb(askUsb, false)
    go(true)
}

private fun dismissAskUsb(askUsb: MutableState<Boolean>) {
    setAskUsb(askUsb, false)
}

private fun goWithoutFull(go: (Boolean) -> Unit) {
    go(false)
}

/** Full quality goes straight through over USB; otherwise the USB advice is shown first. */
private fun goFull(usb: Boolean, go: (Boolean) -> Unit, askUsb: MutableState<Boolean>) {
    // Without USB, go() is not called here; it runs only if the advice dialog is confirmed.
    if (usb) go(true) else setAskUsb(askUsb, true)
}

private fun fetchProgress(): Float = GoProMedia.progress.value

private fun pickClip(startClip: (String) -> Job, c: GoProMedia.Clip) {
    startClip(c.number)
}

@Composable
fun GoProUsbAdvice(usbAtStart: Boolean, onWifi: () -> Unit, onCancel: () -> Unit) {
    val info = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // Until the first poll a second later, the dialog shows the USB state passed in at start.
    val usbNow = remember { mutableStateOf(usbAtStart) }
    // Re-checks every second whether a GoPro is plugged in over USB while the dialog is open.
    LaunchedEffect(Unit) {
        // The loop stops only when the dialog leaves composition and its effect is cancelled.
        while (true) {
            delay(1000)
            setUsbNow(usbNow, GoProMedia.usbCamera(ctx) != null)
        }
    }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onWifi) {
                Text(if (usbNowValue(usbNow)) "Copy over USB" else "Use Wi-Fi")
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Cancel") }
        },
        title = { Text("GoPro over USB") },
        text = {
            Column {
                Text(
                    if (usbNowValue(usbNow)) "The camera is connected over USB."
                    else "Plug the camera in over USB for a faster copy."
                )
                TextButton(onClick = { setInfoShown(info, !infoShown(info)) }) {
                    Text(if (infoShown(info)) "Less" else "More info")
                }
                if (infoShown(info)) {
                    Text("Without a cable the copy goes over the camera's Wi-Fi.")
                }
            }
        },
    )
}

private fun infoShown(info: MutableState<Boolean>): Boolean = info.value

private fun setInfoShown(info: MutableState<Boolean>, value: Boolean) {
    info.value = value
}

private fun usbNowValue(usbNow: MutableState<Boolean>): Boolean = usbNow.value

private fun setUsbNow(usbNow: MutableState<Boolean>, value: Boolean) {
    usbNow.value = value
}
