package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Champs « Nom » (pilote + voiture) d'un HUD. Sans [onChange], la saisie est
   enregistrée via [HudText.setOver]. */
@Composable
fun HudNamesFields(s: TrackSession, onChange: ((String, String) -> Unit)? = null) {
    // Computed once per session id; it is null when the day or its car is not found.
    val carG = remember(s.id) { Repo.day(s.dayId)?.let { Repo.car(it.carId) } }
    // Keyed on s.id, so the typed text persists across recompositions but reloads from HudText
    // when another session is shown.
    var drv by remember(s.id) { mutableStateOf(HudText.driver(s.id)) }
    var car by remember(s.id) { mutableStateOf(HudText.car(carG, s.id)) }
    // Runs on every keystroke. A caller's onChange replaces persistence entirely; only without it
    // does HudText.setOver store the pair.
    fun save() {
        if (onChange != null) onChange(drv, car)
        else HudText.setOver(s.id, drv, car, carG)
    }
    Text(stringResource(R.string.hudn_title), fontWeight = FontWeight.SemiBold)
    OutlinedTextField(
        value = drv, onValueChange = { drv = it; save() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.hudn_driver)) },
        placeholder = { Text(Prefs.driverName) },
        singleLine = true
    )
    OutlinedTextField(
        value = car, onValueChange = { car = it; save() },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.hudn_car)) },
        placeholder = { Text(HudText.garageCar(carG)) },
        singleLine = true
    )
    HintText(stringResource(R.string.hudn_hint))
}

/**
 * Any id not listed, including an empty one, maps to hud_n_tips, so new ids show that label until
 * they are added here.
 */
fun hudName(id: String): Int = when (id) {
    "speedring" -> R.string.hud_n_speedring
    "p_conseil" -> R.string.l365_n_conseil
    "driver" -> R.string.hud_n_driver
    "k_chronos" -> R.string.l364_n_chronos
    "gcross" -> R.string.hud_n_gcross
    "gmeter" -> R.string.hud_n_gmeter
    "mkname" -> R.string.hud_n_mkname
    "p_cardio" -> R.string.l365_n_cardio
    "k_ecart" -> R.string.l364_n_ecart
    "p_logo" -> R.string.l365_n_logo
    "k_tours" -> R.string.l364_n_tours
    "k_rebours" -> R.string.l364_n_rebours
    "timing" -> R.string.hud_n_timing
    "tachobar" -> R.string.hud_n_tachobar
    "topbar" -> R.string.hud_n_topbar
    "p_gvert" -> R.string.l365_n_gvert
    "p_trace" -> R.string.l365_n_trace
    "x_diag" -> R.string.l377_n_diag
    "g2" -> R.string.l359_n_g2
    "hr" -> R.string.hud_n_hr
    "car" -> R.string.hud_n_car
    "lap" -> R.string.hud_n_lap
    "map" -> R.string.hud_n_map
    "oil" -> R.string.hud_n_oil
    "pip" -> R.string.hud_n_pip
    "rpm" -> R.string.hud_n_rpm
    "gnum" -> R.string.hud_n_gnum
    "logo" -> R.string.hud_n_logo
    "c_adm" -> R.string.l375_n_adm
    "c_eau" -> R.string.l359_n_eau
    "c_gaz" -> R.string.l359_n_gaz
    "c_rpm" -> R.string.l359_n_rpm
    "delta" -> R.string.hud_n_delta
    "gvert" -> R.string.hud_n_gvert
    "shift" -> R.string.hud_n_shift
    "speed" -> R.string.hud_n_speed
    "tacho" -> R.string.hud_n_tacho
    "gcross3d" -> R.string.hud_n_gcross3d
    "b_barres" -> R.string.l368_n_barres
    "c_huile" -> R.string.l359_n_huile
    "c_speed" -> R.string.l359_n_speed
    "coolant" -> R.string.hud_n_coolant
    "mkcount" -> R.string.hud_n_mkcount
    "x_courbes" -> R.string.l378_n_curves
    "countdown" -> R.string.hud_n_countdown
    "p_bandeau" -> R.string.l365_n_bandeau
    "throttle" -> R.string.hud_n_throttle
    "k_secteurs" -> R.string.l364_n_secteurs
    "sectors" -> R.string.hud_n_sectors
    "shiftf1" -> R.string.hud_n_shiftf1
    else -> R.string.hud_n_tips
}

@Composable
fun HudSettingsCard() {
    // Not keyed, so the layout is read once and kept for as long as this card stays composed.
    val hud by remember { mutableStateOf(HudLayout.current()) }
    // Rookie level only gets the order text field. The early return skips every other control.
    if (Level.rookie) {
        PCard {
            Text(stringResource(R.string.hud_add_title), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            HintText(stringResource(R.string.hud_add_hint))
            // Not persisted; the switch is off again whenever the card re-enters composition.
            var ownCode by remember { mutableStateOf(false) }
            SettingRow(R.string.hud_own, R.string.hud_own_hint) {
                Switch(checked = ownCode, onCheckedChange = { ownCode = it })
            }
            if (ownCode) {
                OutlinedTextField(
                    value = hud.ordText(), onValueChange = { hud.setOrdText(it) },
                    label = { Text(stringResource(R.string.hud_order)) },
                    modifier = Modifier.fillMaxWidth(), singleLine = true
                )
            }
        }
        return
    }
    PCard {
        Text(stringResource(R.string.hud_add_title), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        HintText(stringResource(R.string.hud_add_hint))
        Spacer(Modifier.height(8.dp))
        val ord = hud.order()
        val show = hud.shown()
        // Chips offer only known ids that are not currently shown.
        val add = HUD_KNOWN.filter { it !in show }
        androidx.compose.foundation.lazy.LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                AssistChip(onClick = { hud.addCustom() },
                    label = { Text(stringResource(R.string.hud_add_custom)) }, leadingIcon = { Text("+") })
            }
            items(add) { id ->
                AssistChip(onClick = { hud.add(id) },
                    label = { Text(stringResource(hudName(id))) }, leadingIcon = { Text("+") })
            }
        }
        ord.forEach { id ->
            val visible = hud.isShown(id)
            SettingRow(hudName(id), if (visible) null else R.string.hud_hidden_note) {
                // Switching on sets the per-id "hud_sh_<id>" flag, while switching off writes
                // HUD_HIDDEN + id under "hud_hidden" instead.
                Switch(
                    checked = visible,
                    onCheckedChange = { checked ->
                        if (checked) hud.setK("hud_sh_$id", true)
                        else hud.setK("hud_hidden", HUD_HIDDEN + id)
                    }
                )
            }
        }

        Spacer(Modifier.height(2.dp))
        Text(stringResource(R.string.hudx_section), fontWeight = FontWeight.SemiBold)
        // Hub ids get a "b_" prefix (hub "x" becomes "b_x"), followed by known PitHud ids that are
        // not already in the order list.
        val xIds = buildList {
            addAll(PitHudCfg.hubs(hud).map { "b_" + it.id })
            PitHud.knownIds().forEach { if (it !in ord) add(it) }
        }
        xIds.forEach { id ->
            val ovr = PitHudCfg.ovr(id, hud)
            // "b_" ids take the matching hub's label, and fall back to hud_n_tips when no hub
            // matches or it has no label. Other ids go through hudName.
            val name = stringResource(
                if (id.startsWith("b_")) hud.hubs().firstOrNull {
                    "b_" + it.id == id
                }?.labelRes ?: R.string.hud_n_tips else hudName(id)
            )
            // Marked edited only when an override exists. Opening it only records the id in
            // PitHudCfg.editFor.
            CfgRow(name, edited = ovr != null, summary = ovr?.summary(),
                open = { PitHudCfg.editFor = id })
        }
        val note = hud.getK("hud_hub_note", "")
        LabeledTextField(
            stringResource(R.string.hudx_note), note, { hud.setK("hud_hub_note", it) }, 1
        )
        var sessMenu by remember { mutableStateOf(false) }
        Box {
            Button(onClick = { sessMenu = true }) { Text(stringResource(R.string.gForce_pick)) }
            DropdownMenu(expanded = sessMenu, onDismissRequest = { sessMenu = false }) {
                for (cat in SessionCat.values()) {
                    // Stores the category name, applies it, then closes the menu.
                    DropdownMenuItem(text = { Text(cat.label()) }, onClick = {
                        hud.setK("hud_sess_pick", cat.name)
                        PitHudCfg.applySess(cat)
                        sessMenu = false
                    })
                }
            }
        }
        HintText(stringResource(R.string.hudx_save_sess_hint))
        SettingTextField(
            R.string.hudx_sess_name, hud.getK("hud_sess_name", ""),
            { hud.setK("hud_sess_name", it) }
        )
        // The override list is stored as one comma-separated string. Blank pieces are dropped, so
        // an empty value counts 0 rather than 1, and "a,,b" counts 2.
        val own = hud.getK("hud_sess_ovr", "").split(",").filter { it.isNotBlank() }
        SettingRow(R.string.hudx_mine, R.string.hudx_mine_sub) {
            Text(stringResource(R.string.hudx_nb_n, own.size))
            TextButton(onClick = { PitHudCfg.saveOwn() }) { Text(stringResource(R.string.save)) }
        }
        Spacer(Modifier.height(2.dp))
        // Scale is limited to 0.6–1.8.
        SettingSlider(R.string.hud_scale, hud.scale(), 0.6f..1.8f, hud::setScale)
        SettingRow(R.string.hud_save, R.string.hud_save_hint) {
            TextButton(onClick = { hud.saveDefault() }) {
                Text(stringResource(R.string.save))
            }
        }
        SettingRow(R.string.hud_reset, R.string.hud_reset_hint) {
            TextButton(onClick = { hud.reset() }) {
                Text(stringResource(R.string.hud_reset_btn))
            }
        }
    }
}
