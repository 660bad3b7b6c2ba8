package com.example.pitbox

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** OBD-II over Bluetooth. Needs the Bluetooth permission; the user picks the adapter in the UI.
 * In expert mode an extra card follows. */
@Composable
fun ObdCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    AppPermissions.tick.intValue // re-read when the permission state changes
    // first throws if no permission entry has the id "bluetooth".
    val btPerm = AppPermissions.all.first { it.id == "bluetooth" }
    PCard {
        CardTitle(stringResource(R.string.obd_title))
        HintText(stringResource(R.string.obd_intro))
        if (!AppPermissions.granted(ctx, btPerm)) {
            HintText(stringResource(R.string.obd_need_perm))
            PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth())
        } else {
            val st = Obd.state.value
            val busy = st == "connected" || st == "connecting"
            if (busy) {
                Text(stringResource(if (st == "connected") R.string.obd_connected else R.string.obd_connecting), fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    ObdLive()
                }
                ObdConnectedCar(Prefs.obdAddress)
                PSecondaryButton(
                    stringResource(if (!Obd.scanning.value && !Obd.scanRequested) R.string.obd_scan else R.string.obd_scanning),
                    {
                        Obd.scanRequested = true
                        // Clearing the report hides the previous result block until a new scan
                        // fills it.
                        Obd.report.value = ""
                    },
                    Modifier.fillMaxWidth(),
                    st == "connected" && !Obd.scanning.value
                )
                if (Obd.report.value.isNotEmpty()) {
                    HintText(stringResource(R.string.obd_scan_done))
                    Text(Obd.report.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    val clip = LocalClipboardManager.current
                    ButtonRow {
                        PSecondaryButton(stringResource(R.string.obd_scan_copy), { clip.setText(AnnotatedString(Obd.report.value)) })
                        PSecondaryButton(stringResource(R.string.obd_scan_share), {
                            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, Obd.report.value)
                            // ctx may not be an Activity, and starting an activity from a
                            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                            ctx.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        })
                    }
                    ObdTechShare(Obd.report.value)
                }
                PSecondaryButton(stringResource(R.string.obd_disconnect), { Obd.disconnect() }, Modifier.fillMaxWidth())
            } else {
                if (st == "error") GommeMsg(stringResource(R.string.obd_error))
                val paired = Obd.bonded(ctx)
                // Known readers come first; the remaining paired devices follow.
                var showAll by remember { mutableStateOf(false) }
                ObdKnown.tick.intValue // refresh when the known list changes
                val known = ObdKnown.getList()
                val knownAddrs = known.map { it.address }.toSet()
                ObdReadersList { a ->
                    Prefs.obdAddress = a
                    // Falls back to an empty name when the address is not among the bonded
                    // devices.
                    ObdKnown.remember(a, paired.firstOrNull { it.address == a }?.name ?: "")
                    Obd.connect(ctx, a)
                }
                // Known addresses are removed in both modes, so a device never appears twice.
                val others = (if (showAll) paired else ObdFilter.pick(paired, Prefs.obdAddress))
                    .filter { it.address !in knownAddrs }
                // The header only makes sense when known readers sit above other devices.
                if (knownAddrs.isNotEmpty() && others.isNotEmpty()) CardTitle(stringResource(R.string.obdk_others))
                if (paired.isEmpty()) HintText(stringResource(R.string.obd_no_device)) else if (others.isEmpty() && knownAddrs.isEmpty()) HintText(stringResource(R.string.obd_none_found))
                others.forEach { d ->
                    PSecondaryButton(stringResource(R.string.obd_connect, d.name), {
                        Prefs.obdAddress = d.address
                        ObdKnown.remember(d.address, d.name)
                        Obd.connect(ctx, d.address)
                    }, Modifier.fillMaxWidth())
                }
                PSecondaryButton(stringResource(R.string.obdk_bt), { ObdKnown.openBluetoothSettings(ctx) }, Modifier.fillMaxWidth())
                // Also true when known readers are dropped from others, not only when the filter
                // hides devices. Example: 5 paired, 2 known, 1 picked gives 5 > 1, so the toggle
                // shows. Once expanded it stays visible so the user can go back.
                if (paired.size > others.size || showAll) {
                    TextButton(onClick = { showAll = !showAll }) { Text(if (showAll) stringResource(R.string.obd_show_likely) else stringResource(R.string.obd_show_all, paired.size)) }
                }
            }
            HintText(stringResource(R.string.obd_hint))
        }
    }
    // Drawn outside PCard, so it shows whether or not Bluetooth is granted.
    if (Prefs.expert) ObdExtraCard()
}
