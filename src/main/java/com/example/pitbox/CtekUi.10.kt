package com.example.pitbox

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** CTEK-Fortschritt als Chip: "🔋 71 %". Zeigt nichts, solange busy leer ist. */
@Composable
fun CtekStatusChip() {
    val b = Ctek.busy.value ?: return          // second = Anteil 0..1
    // Truncates rather than rounds, e.g. 0.719 shows as 71 %.
    Text("\uD83D\uDD0B ${(b.second * 100).toInt()} %", style = MaterialTheme.typography.labelMedium)
}

/** Zeitstempel für die Anzeige. */
internal fun prettyDateTime(ms: Long): String =
    if (ms <= 0L) "–"
    else SimpleDateFormat(PhoneTime.dateHm(true), Locale.getDefault()).format(Date(ms))

/**
 * Pinch und Zwei-Finger-Pan in einer Geste. [onPinch] bekommt den Skalierfaktor,
 * die x-Position des Schwerpunkts und das Pan-Delta in x relativ zum letzten Event.
 */
private fun Modifier.pinchTime(key: Any?, onPinch: (Float, Float, Float) -> Unit): Modifier =
    pointerInput(key) {
        awaitEachGesture {
            // Starts even if a child already consumed the down, so the pinch still works over
            // buttons or lists.
            awaitFirstDown(requireUnconsumed = false)
            do {
                val event = awaitPointerEvent()
                // Single-finger events are left unconsumed, so taps and one-finger scrolling still
                // reach other handlers.
                if (event.changes.count { it.pressed } >= 2) {
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = true)
                    // Skips the callback when neither scale nor horizontal pan changed; vertical
                    // pan is ignored.
                    if (zoom != 1f || pan.x != 0f) onPinch(zoom, centroid.x, pan.x)
                    // Consumed so a parent scroll container does not also move during the pinch.
                    event.changes.forEach { it.consume() }
                }
            } while (event.changes.any { it.pressed })
        }
    }

/** ESP-Einrichtung: Ordner, Benutzer, Zertifikat-Fingerprint und Profil-Code,
 *  jeweils kopierbar; dazu der letzte ESP-Abruf. Ohne konfiguriertes NAS nur
 *  ein Hinweis. */
@Composable
private fun CtekEspSetup(car: Car) {
    val clip = LocalClipboardManager.current
    HintText(stringResource(R.string.ctek_esp_hint))
    if (!Prefs.nasConfigured) {
        GommeMsg(stringResource(R.string.ctek_esp_nonas))
        return
    }
    // Has no keys, so a later change to the NAS URL or shared folder shows only after this setup
    // leaves composition.
    val folder = remember { CtekEsp.folderUrl(Prefs.nasUrl1, SyncEngine.sharedDir()) }
    val rows = listOf(
        R.string.ctek_esp_folder to folder,
        R.string.ctek_esp_user to Prefs.nasUser,
        R.string.ctek_esp_cert to Prefs.nasCertSha256,
        R.string.ctek_esp_code to car.ctekCode
    )
    for ((lbl, v) in rows) {
        // Unset entries, e.g. no certificate fingerprint, get no row and no copy button.
        if (v.isBlank()) continue
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(lbl), style = MaterialTheme.typography.labelMedium)
                Text(v, style = MaterialTheme.typography.bodySmall, maxLines = 2,
                    overflow = TextOverflow.Ellipsis)
            }
            TextButton(onClick = { clip.setText(AnnotatedString(v)) }) { Text("\uD83D\uDCCB") }
        }
    }
    // A value of 0 or less is shown as never fetched.
    val at = Ctek.espAt(car.id)
    HintText(if (at > 0) stringResource(R.string.ctek_esp_last, prettyDateTime(at))
             else stringResource(R.string.ctek_esp_never))
}
