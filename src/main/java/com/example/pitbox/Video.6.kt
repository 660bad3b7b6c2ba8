package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun goProUsbAdviceContent(
    usbNow: Boolean,
    info: MutableState<Boolean>,
) {
    Column(
        Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(if (usbNow) R.string.gpv_usb_found else R.string.gpu_text),
        )
        TextButton(
            onClick = { info.value = !info.value },
        ) { Text(stringResource(R.string.app_i)) }
        if (info.value) {
            for (r in listOf(
                R.string.gpu_i1,
                R.string.gpu_i2,
                R.string.gpu_i3,
                R.string.gpu_i4,
            )) {
                Text(stringResource(r))
            }
        }
    }
}

@Composable
@Suppress("LongMethod")
fun goProUsbAdviceWifiButton(
    onWifi: () -> Unit,
    usbNow: Boolean,
) {
    TextButton(
        onClick = onWifi,
        content = { Text(stringResource(if (usbNow) R.string.gpu_go_usb else R.string.gpu_go_wifi)) },
    )
}

@Composable
@Suppress("LongMethod")
fun goProUsbAdviceCancel(onCancel: () -> Unit) {
    TextButton(
        onClick = onCancel,
        content = { Text(stringResource(R.string.cancel)) },
    )
}

/**
 * Zeile zur Abweichung der GoPro-Uhr (off in Millisekunden): bis zwei Minuten ein stiller
 * Hinweis, sonst eine ruhige Gommen-Mahnung mit der Dauer.
 */
@Composable
@Suppress("LongMethod")
fun GoProClockLine(off: Long) {
    val secs = abs(off) / 1000
    // Whole seconds are truncated, so an offset of up to 120 999 ms either way still shows the
    // quiet hint.
    if (secs <= 120) {
        HintText(stringResource(R.string.gp_clock_ok))
        return
    }
    val durum =
        when {
            // For example, off = -90 061 000 gives 90 061 s, shown as 1 day and 1 hour. Leftover
            // minutes are dropped.
            secs >= 86400 ->
                stringResource(R.string.gp_d_days, (secs / 86400).toInt(), ((secs % 86400) / 3600).toInt())
            secs >= 3600 ->
                stringResource(R.string.gp_d_hm, (secs / 3600).toInt(), ((secs % 3600) / 60).toInt())
            else ->
                stringResource(R.string.gp_d_min, (secs / 60).toInt())
        }
    GommeMsg(
        stringResource(
            if (off > 0) R.string.gp_clock_late else R.string.gp_clock_ahead,
            durum,
        ),
        Mood.CALM,
    )
}
