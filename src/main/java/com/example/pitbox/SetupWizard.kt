/*
 * Runs a seven-step first-launch flow in which a saved step index picks which step body to show,
 * and Back/Next buttons move between steps with an animated slide. Most step bodies write their
 * choices to Prefs as soon as the user picks them. The device name is the exception: it lives only
 * in the wizard's saved state until finish() stores it. finish() then marks the wizard done,
 * schedules periodic sync when the NAS is configured, and calls onDone last.
 */
package com.example.pitbox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import ch.quavivia.nassync.ui.SetupCards

/** Niveau d'API à partir duquel la permission réseau local est demandée. */
const val API_LOCAL_NETWORK = 37
/** Permission d'accès au réseau local, passée sous forme de chaîne. */
const val PERM_LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"

/**
 * Total step count; it is the progress denominator, and STEPS - 1 = 6 is the last index, the one
 * that shows StepDone and the Start button.
 */
private const val STEPS = 7

/** Assistant de premier lancement : langue/thème → permissions → NAS → appareil →
 *  réglages de l'app → GPS → terminé.
 *  L'étape courante et le nom d'appareil sont conservés via rememberSaveable ; le nom
 *  d'appareil n'est enregistré dans [Prefs] qu'à la fin. */
@Composable
fun SetupWizard(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the step in saved instance state, so the wizard stays on the same
    // step when StepLookAndFeel recreates the activity after a language change.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var device by rememberSaveable {
        mutableStateOf(
            Prefs.deviceName.ifBlank {
                Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
                    ?: Build.MODEL
            },
        )
    }
    // Enabled only from step 1 onward, so system Back steps back one page; on step 0 the handler
    // is off and Back keeps its default behaviour.
    BackHandler(step > 0) { step-- }
    // Animates from (step + 1) / 7, so step 0 shows about 0.14 and step 6 reaches 1.0 over 400 ms.
    val progress by animateFloatAsState((step + 1f) / STEPS, tween(400), label = "progress")

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The bars and keyboard insets keep the device-name field visible while typing. The step
        // area takes the height left between progress bar and buttons. In the transition, dir is 1
        // going forward: on a 600 px wide screen the new step slides in from +100 px and the old
        // one leaves toward -100 px; going back, the signs flip.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            LinearProgressIndicator(
                { progress },
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            )
            // Étape animée qui glisse ; le scroll reste borné à la zone utile
            AnimatedContent(
                targetState = step,
                transitionSpec = {
                    val dir = if (targetState > initialState) 1 else -1
                    fadeIn(tween(250)) + slideInHorizontally(tween(300)) { w -> dir * w / 6 } togetherWith
                        fadeOut(tween(180)) + slideOutHorizontally(tween(250)) { w -> -dir * w / 6 }
                },
                modifier = Modifier.weight(1f),
                label = "wizard",
            ) { s ->
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // s is the step this content renders, which can differ from step while an old
                    // page is animating out; indexes 0–5 map to their steps and every other value
                    // shows the recap.
                    when (s) {
                        0 -> StepLookAndFeel()
                        1 -> StepPermissions()
                        2 -> StepNas()
                        3 -> StepDevice(device) { device = it }
                        4 -> StepAppSettings()
                        5 -> StepGps()
                        else -> StepDone(device.ifBlank { Prefs.deviceName })
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(20.dp),
                Arrangement.spacedBy(12.dp), Alignment.Top,
            ) {
                // No Back button on step 0, so Next alone fills the row there; otherwise both
                // buttons take equal weight.
                if (step > 0) PSecondaryButton(stringResource(R.string.common_back), { step-- }, Modifier.weight(1f))
                // Next shows on steps 0–5; on the last index the button becomes Start and ends the
                // wizard instead of incrementing.
                if (step < STEPS - 1) {
                    PButton(stringResource(R.string.common_next), { step++ }, Modifier.weight(1f))
                } else {
                    // Passes the current device state, so whatever was typed in step 4, even if
                    // unchanged, is what finish stores.
                    PButton(stringResource(R.string.wiz_start), { finish(ctx, onDone, device) }, Modifier.weight(1f))
                }
            }
        }
    }
}

/** Termine l'assistant : mémorise le nom d'appareil et programme la synchro si le
 *  NAS est configuré. */
private fun finish(ctx: Context, onDone: () -> Unit, device: String) {
    // The name is written only here, after the user confirms on the last step.
    Prefs.deviceName = device
    Prefs.wizardDone = true
    RunLog.i("assistant", "Assistant terminé")
    // Periodic sync is scheduled only when the NAS was set up, for example in step 2; otherwise
    // nothing is scheduled here.
    if (Prefs.nasConfigured) SyncScheduler.schedulePeriodic(ctx)
    // Called after all Prefs writes, so the caller sees wizardDone already true.
    onDone()
}

/** 1 — choix de la langue et du thème. */
@Composable
private fun StepLookAndFeel() {
    val ctx = LocalContext.current
    GommeTalk(Mood.HAPPY, bubble = stringResource(R.string.wiz_hello))
    PCard {
        CardTitle(stringResource(R.string.set_language))
        // The empty tag is listed first and stands for automatic language; each supported tag gets
        // its label from langName.
        val langs = listOf("" to stringResource(R.string.lang_auto)) + AppLocale.supported.map { it to langName(it) }
        ChoiceRow(langs, Prefs.lang) { v ->
            if (v != Prefs.lang) {
                Prefs.lang = v
                RunLog.i("assistant", "Langue : ${v.ifEmpty { "auto" }}")
                // Recreating applies the new locale; with no activity found, the ?. means no
                // recreate happens.
                ctx.findActivity()?.recreate()
            }
        }
    }
    PCard { ThemeChoice() }
}

/**
 * Tags fr, en, it and es get their own label; any other tag, including the empty one, shows the
 * automatic label.
 */
@Composable
fun langName(tag: String): String = when (tag) {
    "fr" -> stringResource(R.string.lang_fr)
    "en" -> stringResource(R.string.lang_en)
    "it" -> stringResource(R.string.lang_it)
    "es" -> stringResource(R.string.lang_es)
    else -> stringResource(R.string.lang_auto)
}

/**
 * Theme codes are stored as Int: 0 automatic, 1 light, 2 dark; a pick is written to Prefs
 * immediately.
 */
@Composable
fun ThemeChoice() {
    val options = listOf(
        0 to stringResource(R.string.theme_auto),
        1 to stringResource(R.string.theme_light),
        2 to stringResource(R.string.theme_dark),
    )
    ChoiceRow(options, Prefs.theme) { Prefs.theme = it }
}

/** 2 — permissions : notifications et réseau local (API 37 et plus). Déjà accordées →
 *  pas de bouton de demande. */
@Composable
private fun StepPermissions() {
    val ctx = LocalContext.current
    // remember (not saveable) re-reads the grant each time this step enters composition; the
    // launcher callbacks then update the flags directly.
    var notifOk by remember {
        // Below API 33 notifications need no runtime permission, so the flag starts true and no
        // Allow button is shown.
        mutableStateOf(Build.VERSION.SDK_INT < 33 || ctx.isGranted(Manifest.permission.POST_NOTIFICATIONS))
    }
    var localOk by remember {
        // Devices below API_LOCAL_NETWORK count as granted, which matches the card being hidden
        // for them below.
        mutableStateOf(Build.VERSION.SDK_INT < API_LOCAL_NETWORK || ctx.isGranted(PERM_LOCAL_NETWORK))
    }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { notifOk = it; RunLog.i("assistant", if (it) "Notifications : accordées" else "Notifications : refusées") }
    val localLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { localOk = it; RunLog.i("assistant", if (it) "Réseau local : accordé" else "Réseau local : refusé") }

    GommeTalk(Mood.CALM, bubble = stringResource(R.string.wiz_perm_bubble))
    PCard {
        CardTitle(stringResource(R.string.wiz_perm_notif_title))
        BodyText(stringResource(R.string.wiz_perm_notif_text))
        if (notifOk) HintText(stringResource(R.string.wiz_perm_granted))
        else PButton(stringResource(R.string.wiz_perm_allow), {
            // The version check guards the launch, though below 33 notifOk is already true so this
            // button is not shown.
            if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        })
    }
    // The local-network card appears only from API_LOCAL_NETWORK upward.
    if (Build.VERSION.SDK_INT >= API_LOCAL_NETWORK) {
        PCard {
            CardTitle(stringResource(R.string.wiz_perm_local_title))
            BodyText(stringResource(R.string.wiz_perm_local_text))
            if (localOk) HintText(stringResource(R.string.wiz_perm_granted))
            else PButton(stringResource(R.string.wiz_perm_allow), {
                localLauncher.launch(PERM_LOCAL_NETWORK)
            })
        }
    }
}

/**
 * True only when checkSelfPermission reports PERMISSION_GRANTED for permission p.
 */
private fun Context.isGranted(p: String) =
    ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

/** 3 — connexion au NAS. */
@Composable
private fun StepNas() {
    // The mood comes from SyncState instead of a fixed value, and the character is not animated on
    // this step.
    GommeTalk(SyncState.mood(), bubble = stringResource(R.string.wiz_nas_bubble), animate = false)
    SetupCards(PitBoxHost)
    HintText(stringResource(R.string.wiz_nas_skip))
}

/** 4 — nom d'appareil (préchargé depuis le nom système). */
@Composable
private fun StepDevice(device: String, onDevice: (String) -> Unit) {
    GommeTalk(Mood.CALM, bubble = stringResource(R.string.wiz_device_bubble))
    PCard {
        CardTitle(stringResource(R.string.wiz_device_title))
        HintText(stringResource(R.string.wiz_device_hint))
        // Each keystroke goes up through onDevice into the wizard's device state; nothing reaches
        // Prefs until finish.
        OutlinedTextField(
            value = device,
            onValueChange = onDevice,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.wiz_device_title)) },
            singleLine = true,
        )
    }
}

/** 5 — réglages de l'app (unités, conditions de synchro). */
@Composable
private fun StepAppSettings() {
    GommeTalk(Mood.WORK, bubble = stringResource(R.string.wiz_app_bubble))
    PCard { UnitsChoice() }
    PCard { SyncConditions() }
}

/** Choix des unités d'affichage (pression, température). */
@Composable
fun UnitsChoice() {
    // Two equal-weight columns; pressure is stored as "bar" or "psi" and temperature as "C" or
    // "F", each written on selection.
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            HintText(stringResource(R.string.set_unit_pressure))
            ChoiceRow(
                listOf("bar" to stringResource(R.string.unit_bar), "psi" to stringResource(R.string.unit_psi)),
                Prefs.pressureUnit,
            ) {
                Prefs.pressureUnit = it
            }
        }
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            HintText(stringResource(R.string.set_unit_temp))
            ChoiceRow(
                listOf("C" to stringResource(R.string.unit_celsius), "F" to stringResource(R.string.unit_fahrenheit)),
                Prefs.tempUnit,
            ) {
                Prefs.tempUnit = it
            }
        }
    }
}

/** Conditions réseau/énergie préalables à une synchronisation, enregistrées dans [Prefs].
 *  [onChanged] : hook optionnel appelé à chaque changement. */
@Composable
fun SyncConditions(onChanged: () -> Unit = {}) {
    // Local copies of the Prefs values let the switches redraw at once.
    var wifi by remember { mutableStateOf(Prefs.syncWifiOnly) }
    var charging by remember { mutableStateOf(Prefs.syncCharging) }
    var battery by remember { mutableStateOf(Prefs.syncBatteryOk) }
    // Each toggle sets local state, writes Prefs, then calls onChanged, so the hook runs after
    // Prefs already holds the new value.
    SwitchRow(stringResource(R.string.set_sync_wifi), wifi, { wifi = it; Prefs.syncWifiOnly = it; onChanged() })
    SwitchRow(stringResource(R.string.set_sync_charging), charging, { charging = it; Prefs.syncCharging = it; onChanged() })
    SwitchRow(stringResource(R.string.set_sync_battery), battery, { battery = it; Prefs.syncBatteryOk = it; onChanged() })
}

/** 6 — collecteur GPS. */
@Composable
private fun StepGps() {
    GommeTalk(Mood.WORK, bubble = stringResource(R.string.wiz_gps_bubble))
    PCard { GpsDevChoice() }
}

/** 7 — récapitulatif et fin de l'assistant. */
@Composable
private fun StepDone(device: String) {
    // device arrives already replaced by the stored Prefs name when the typed value was blank, and
    // it fills the recap line.
    GommeTalk(Mood.HAPPY, bubble = stringResource(R.string.wiz_done_bubble))
    PCard {
        CardTitle(stringResource(R.string.wiz_recap_title))
        BodyText(stringResource(R.string.wiz_recap_device, device))
        HintText(stringResource(R.string.wiz_recap_note))
    }
}
