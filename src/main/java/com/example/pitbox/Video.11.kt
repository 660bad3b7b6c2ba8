/*
 * Builds the Compose settings card for the on-screen HUD, reading and writing every value through
 * one HudLayout object and the PitHudCfg helpers instead of local state. When Level.rookie is
 * true, the card shows only a title, a hint and an optional free-text order field, then returns.
 * Otherwise the card offers chips to add items, a visibility switch for each ordered item,
 * override rows, a note, a session picker, saved-override controls, a scale slider, and save and
 * reset buttons.
 */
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

// HudNamesFields and hudName moved to Video.kt. This HudSettingsCard is another version
// (PitHudCfg, PitHud, HUD_KNOWN, … exist nowhere); the one built is in Video.kt.
@Composable
fun HudSettingsCard() {
    // The state is never reassigned, so remember only keeps the same HudLayout.current() instance
    // across recompositions; visible updates must come from values that object itself exposes.
    val hud by remember { mutableStateOf(HudLayout.current()) }
    if (Level.rookie) {
        PCard {
            Text(stringResource(R.string.hud_add_title), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            HintText(stringResource(R.string.hud_add_hint))
            // ownCode lives only in this composition and starts false, so the order field stays
            // hidden until the switch is turned on.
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
        // Returning here means rookie mode never reaches the full card below.
        return
    }
    PCard {
        Text(stringResource(R.string.hud_add_title), fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        HintText(stringResource(R.string.hud_add_hint))
        Spacer(Modifier.height(8.dp))
        val ord = hud.order()
        val show = hud.shown()
        // Only ids from HUD_KNOWN that are not already shown get a chip, so when every known id is
        // visible just the custom chip remains.
        val add = HUD_KNOWN.filter { it !in show }
        androidx.compose.foundation.lazy.LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The custom chip comes first and is present whatever the add list holds.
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
            // Hidden items keep their row, with a note instead of a hint, so they can be switched
            // back on from here.
            SettingRow(hudName(id), if (visible) null else R.string.hud_hidden_note) {
                // Turning an item on sets its own hud_sh_ key to true, while turning it off writes
                // HUD_HIDDEN + id under the shared hud_hidden key.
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
        // Hub entries come first with a "b_" prefix, so a hub with id x becomes "b_x". They are
        // followed by known ids that are not in the current order.
        val xIds = buildList {
            addAll(PitHudCfg.hubs(hud).map { "b_" + it.id })
            PitHud.knownIds().forEach { if (it !in ord) add(it) }
        }
        xIds.forEach { id ->
            val ovr = PitHudCfg.ovr(id, hud)
            // For a "b_" id, the label comes from the hub whose prefixed id matches, with
            // hud_n_tips used when no hub matches or its labelRes is null.
            val name = stringResource(
                if (id.startsWith("b_")) hud.hubs().firstOrNull {
                    "b_" + it.id == id
                }?.labelRes ?: R.string.hud_n_tips else hudName(id)
            )
            // Rows with an override show edited and its summary, and opening a row only stores its
            // id in PitHudCfg.editFor.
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
                // Picking a category stores its enum name, applies it through PitHudCfg, and then
                // closes the menu.
                for (cat in SessionCat.values()) {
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
        // Blank pieces are dropped, so "a,,b" counts 2 and an empty value counts 0 rather than 1.
        val own = hud.getK("hud_sess_ovr", "").split(",").filter { it.isNotBlank() }
        SettingRow(R.string.hudx_mine, R.string.hudx_mine_sub) {
            Text(stringResource(R.string.hudx_nb_n, own.size))
            TextButton(onClick = { PitHudCfg.saveOwn() }) { Text(stringResource(R.string.save)) }
        }
        Spacer(Modifier.height(2.dp))
        // The slider range limits the scale to between 0.6 and 1.8.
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
