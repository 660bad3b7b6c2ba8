/*
 * Renders the automatic-sync settings card: a four-stop sync level slider, power and charging
 * switches, a VPN app choice, quiet hours, silent runs and a battery-exemption prompt. Each
 * control writes straight into Nas.store through update with a copied settings object. The level
 * and power controls also call host.settingsChanged, while the VPN, quiet-hours and silent
 * controls do not. The snapshot s is read once per composition, so its labels show store changes
 * only after recomposition.
 */
package ch.quavivia.nassync.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.policy.PowerState
import ch.quavivia.nassync.policy.SyncLevel
import ch.quavivia.nassync.policy.Vpn

@Composable
fun AutoCard(host: SyncHost) {
    val ctx: Context = LocalContext.current
    val store = Nas.store
    val s = store.settings()
    // Seeded once from effectiveLevel and remembered, so later store changes do not move the thumb
    // while the card stays composed.
    var lvl by remember { mutableFloatStateOf(s.effectiveLevel.toFloat()) }
    var refused by remember { mutableStateOf(false) }
    NCard {
        NTitle(stringResource(R.string.ns_auto))
        HelpBox(R.string.ns_help_levels, "crans")
        // With a 0..3 range and two steps the slider has four stops, so cur indexes LEVEL_NAMES
        // and LEVEL_TEXTS.
        val cur = lvl.toInt()
        Text(stringResource(LEVEL_NAMES[cur]), style = MaterialTheme.typography.bodyLarge)
        // On release, a request for level 3 is lowered to 2 unless every stored address passes
        // httpsEverywhere. For example, dragging to 3 with one plain-http address stores 2, snaps
        // the thumb back and sets refused so the warning shows.
        Slider(
            value = lvl, onValueChange = { lvl = it },
            valueRange = 0f..3f, steps = 2,
            modifier = Modifier.semantics { contentDescription = "sync level" },
            onValueChangeFinished = {
                // Level 3 needs every sync source to be https — enforce it here.
                val want = lvl.toInt()
                val allow = want < 3 || SyncLevel.httpsEverywhere(store.settings().addresses)
                val applied = if (want >= 3 && !allow) 2 else want
                refused = applied != want
                lvl = applied.toFloat()
                store.update { it.copy(syncLevel = applied) }
                host.settingsChanged()
            },
        )
        // One equally weighted label per level, laid out under the slider stops.
        Row {
            LEVEL_NAMES.forEach {
                Text(
                    stringResource(it),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        NHint(stringResource(LEVEL_TEXTS[cur]))
        if (refused) {
            InfoBox(Msg.Kind.WARN, stringResource(R.string.ns_lvl3_refused))
        }

        // Power and charging.
        CheckRow(stringResource(R.string.ns_not_low), s.notWhenLow) { v ->
            store.update { it.copy(notWhenLow = v) }; host.settingsChanged()
        }
        CheckRow(stringResource(R.string.ns_charging), s.chargingOnly) { v ->
            store.update { it.copy(chargingOnly = v) }; host.settingsChanged()
        }

        // Which VPN is the tunnel.
        Text(stringResource(R.string.ns_vpn_title), style = MaterialTheme.typography.labelLarge)
        HelpBox(R.string.ns_help_vpn, "vpn-telephone")
        // The installed VPN list is read once and remembered, so an app installed later appears
        // only after the card leaves and re-enters composition.
        val apps = remember { Vpn.installed(ctx) }
        for ((name, pkg) in apps) {
            RadioRow(name, s.vpnPackage == pkg) {
                store.update { it.copy(vpnPackage = pkg) }
            }
        }
        // The Android option is also selected when the stored package is not in the list, so an
        // uninstalled VPN app shows as the system choice while the stored value stays unchanged.
        val systemSel = s.vpnPackage.isEmpty() || apps.none { it.second == s.vpnPackage }
        RadioRow(stringResource(R.string.ns_vpn_android), systemSel) {
            store.update { it.copy(vpnPackage = "") }
        }

        // Quiet hours.
        CheckRow(
            stringResource(R.string.ns_quiet, hm(s.quietFrom), hm(s.quietTo)),
            s.quietOn,
        ) { v -> store.update { it.copy(quietOn = v) } }
        if (s.quietOn) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each tap adds 30 minutes to the stored value and wraps at 1440, so 1410 (23:30)
                // becomes 0 (00:00).
                TextButton(onClick = {
                    store.update { it.copy(quietFrom = (it.quietFrom + 30) % 1440) }
                }) { Text(stringResource(R.string.ns_quiet_from, hm(s.quietFrom))) }
                TextButton(onClick = {
                    store.update { it.copy(quietTo = (it.quietTo + 30) % 1440) }
                }) { Text(stringResource(R.string.ns_quiet_to, hm(s.quietTo))) }
            }
        }

        // Silent automatic runs.
        CheckRow(stringResource(R.string.ns_silent), s.silent) { v ->
            store.update { it.copy(silent = v) }
        }

        // Battery / Doze exemption.
        val exempt = PowerState.ignoringOptimizations(ctx)
        // The exemption is checked on each composition, so the hint changes after a grant only
        // once the card recomposes.
        NHint(stringResource(if (exempt) R.string.ns_bg_ok else R.string.ns_bg_warn))
        if (!exempt) {
            OutlinedButton(onClick = { PowerState.askExemption(ctx) }) {
                Text(stringResource(R.string.ns_bg_grant))
            }
        }
        TextButton(onClick = { PowerState.openAppSettings(ctx) }) {
            Text(stringResource(R.string.ns_bg_settings))
        }
    }
}

/**
 * The order must match level numbers 0 to 3, since both lists are indexed by the slider value.
 */
private val LEVEL_NAMES = listOf(
    R.string.ns_lvl0_name, R.string.ns_lvl1_name, R.string.ns_lvl2_name, R.string.ns_lvl3_name,
)
private val LEVEL_TEXTS = listOf(R.string.ns_lvl0, R.string.ns_lvl1, R.string.ns_lvl2, R.string.ns_lvl3)

/** Minutes-of-day to HH:MM. */
private fun hm(min: Int): String {
    // For example, 545 minutes gives 9 hours and 5 minutes, which formats as 09:05.
    val h = min / 60
    val m = min % 60
    return "%02d:%02d".format(h, m)
}
