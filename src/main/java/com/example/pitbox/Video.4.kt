package com.example.pitbox

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

@Composable
fun GoProFetchSection(s: TrackSession, onVideo: (Uri, Boolean) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reading the value subscribes this composable, so it recomposes when the permission tick
    // changes.
    AppPermissions.tick.intValue // neu zeichnen, wenn sich AppPermissions.tick ändert
    if (s.startedAt <= 0L) return
    // ohne GoPro-Adresse und ohne Kamera am USB keine Anzeige
    if (Prefs.goproAddress.isEmpty() && GoProMedia.usbCamera(ctx) == null) return
    var full by remember { mutableStateOf(false) }
    val perms = AppPermissions.all
        .filter {
            // Location is only requested below Android 13; from 13 on the nearby Wi-Fi permission
            // is used instead.
            it.id == "wifi_nearby" || it.id == "local_network" || it.id == "bluetooth" ||
                (it.id == "location" && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        }
        .filter { AppPermissions.applies(it) }
    // startet die Kopie
    val start = remember(ctx, s) {
        {
            // full is read when the lambda runs, not when it is remembered, so it is not a
            // remember key.
            fetchLog(ctx, s, full)
        }
    }
    // Non-null only after this section started a copy; it gates forwarding so another trigger's
    // result is not passed on.
    var waitFull by remember { mutableStateOf<Boolean?>(null) }
    // Ergebnis weiterreichen, wenn die Kopie fertig ist und wir sie selbst ausgelöst haben
    LaunchedEffect(GoProMedia.state.value) {
        val u = GoProMedia.lastUri.value
        if (GoProMedia.state.value == "done" && GoProMedia.lastSession.value == s.id &&
            u != null && waitFull != null) {
            // The flag comes from GoProMedia.lastFull, not waitFull. Clearing waitFull stops later
            // state changes from forwarding the same result again.
            onVideo(u, GoProMedia.lastFull); waitFull = null
        }
    }
    val startClip = remember(scope, ctx, s, onVideo) { { url: String -> runClip(scope, ctx, s, full, onVideo, url) } }
    val ask = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // start runs whether or not the permissions were granted.
        start()
    }
    val usb = GoProMedia.usbCamera(ctx) != null
    HintText(stringResource(if (usb) R.string.gpv_usb_found else R.string.gpv_hint))
    // Zustand nur zeigen, wenn die Kopie zu dieser Sitzung gehört
    val mine = GoProMedia.lastSession.value == s.id
    /** Erlaubnis holen, dann weiter. */
    val go: (Boolean) -> Unit = { wantFull ->
        full = wantFull
        waitFull = wantFull
        if (usb || perms.isEmpty()) start()
        else ask.launch(perms.flatMap { it.permissions.toList() }.toTypedArray())
    }
    var askUsb by remember { mutableStateOf(false) }
    if (askUsb) {
        GoProUsbAdvice(
            usb = usb,
            onConfirm = { askUsb = false; go(true) },
            onDismiss = { askUsb = false },
        )
    }
    PButton(
        stringResource(if (s.video.isEmpty()) R.string.gpv_fetch_light else R.string.gpv_refetch_light),
        { go(false) },
        Modifier.fillMaxWidth(), !GoProMedia.busy)
    PSecondaryButton(stringResource(if (s.videoFull.isEmpty()) R.string.gpv_fetch_full else R.string.gpv_refetch_full),
        { if (usb) askUsb = true else go(true) }, Modifier.fillMaxWidth(),
        !GoProMedia.busy)
    if (mine && GoProMedia.state.value.isNotEmpty()) {
        val st = GoProMedia.state.value
        if (st == "copy" || st == "join") {
            LinearProgressIndicator(
                progress = { GoProMedia.progress.value }, modifier = Modifier.fillMaxWidth())
        }
        val msg = when (st) {
            "usb" -> stringResource(R.string.gpv_usb)
            "wifi_on" -> stringResource(R.string.gpv_wifi_on)
            "list" -> stringResource(R.string.gpv_list)
            "none" -> stringResource(R.string.gpv_none)
            "copy" -> stringResource(R.string.gpv_copy, (GoProMedia.progress.value * 100).toInt())
            "join" -> stringResource(R.string.gpv_join, (GoProMedia.progress.value * 100).toInt())
            "done" -> stringResource(R.string.gpv_done)
            "empty" -> stringResource(R.string.gpv_empty)
            "wifi_join" -> stringResource(R.string.gpv_wifi_join)
            "error_wifi" -> stringResource(R.string.gpv_err_wifi)
            "error_noble" -> stringResource(R.string.gpv_err_noble)
            "error_vpn" -> stringResource(R.string.gpv_err_vpn)
            "error_eperm" -> stringResource(R.string.gpv_err_eperm)
            "error_usb_mode" -> stringResource(R.string.gpv_err_usb_mode)
            "error_usb_perm" -> stringResource(R.string.gpv_err_usb_perm)
            "error_usb" -> stringResource(R.string.gpv_err_usb)
            else -> stringResource(R.string.gpv_err_copy)
        }
        // Fehler und Hinweise als Warnung, sonst fett
        if (st.startsWith("error") || st == "none" || st == "empty") GommeMsg(msg)
        else Text(msg, fontWeight = FontWeight.SemiBold)
        val cands = GoProMedia.candidates.value
        if (st == "none" && cands.isNotEmpty()) {
            HintText(stringResource(R.string.gpv_pick))
            val fmt = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            cands.forEach { clip ->
                val when_ = Instant.ofEpochMilli(clip.startMs)
                    .atZone(ZoneId.systemDefault()).toLocalDateTime().format(fmt)
                val big = clip.parts.sumOf { it.size }
                // For example, 1_500_000_000 bytes shows "1.5" GB in the default locale's format,
                // and 850_400_000 shows 850 MB, truncated.
                val size = if (big >= 1_000_000_000) stringResource(R.string.gpv_size_gb, String.format("%.1f", big / 1e9))
                           else stringResource(R.string.gpv_size_mb, (big / 1_000_000).toInt())
                // Dauer nur, wenn die Kamera sie kennt
                val label = clip.durMs?.let { stringResource(R.string.gpv_clip_dur, when_, (it / 60_000).toInt(), size) }
                    ?: stringResource(R.string.gpv_clip, when_, size)
                PSecondaryButton(label,
                    { startClip(clip.mp4Url) },
                    Modifier.fillMaxWidth(), !GoProMedia.busy)
            }
        }
    }
    GoProBle.clockOffsetMs.value?.let { GoProClockLine(it) }
}
