package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** Choix des GoPro trouvées par cases à cocher : connexion simultanée. */
@Composable
fun GoProChoice() {
    val ctx = LocalContext.current
    val searching by GoProKnown.searching
    if (searching) {
        HintText(stringResource(R.string.gpk_search))
        return
    }
    // This is empty after a connect, since the click clears choice.
    if (GoProKnown.choice.isEmpty()) return
    // sélection persistée, restreinte aux caméras réellement vues
    val sel = remember {
        val prev = GoProKnown.multi.filter { a -> GoProKnown.choice.any { it.address == a } }
        mutableStateListOf<String>().apply { addAll(prev.ifEmpty { listOf(GoProKnown.choice.first().address) }) }
    }
    Column {
        Text(stringResource(R.string.gpk_choose), fontWeight = FontWeight.SemiBold)
        // This loops over a copy of choice, because the button's click clears choice.
        for (cam in GoProKnown.choice.toList()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = cam.address in sel,
                    onCheckedChange = { on -> if (on) sel.add(cam.address) else sel.remove(cam.address) },
                )
                val star = if (cam.address == GoProKnown.default) "⭐ " else ""
                Text("$star${GoProKnown.label(cam.address)}")
            }
        }
        if (sel.size > 1) HintText(stringResource(R.string.gpk_multi_hint))
        // The order of wanted follows choice, not the order of clicks. The first checked camera
        // becomes the primary on GoProBle and the others become extras. Extras not in
        // wanted.drop(1) are released before new ones connect. The primary is reconnected only if
        // it differs from Prefs.goproAddress or the link is not "connected". Clearing choice hides
        // this section afterwards.
        PButton(
            text = stringResource(
                if (sel.size > 1) R.string.gpk_connect_n else R.string.gpk_connect, sel.size
            ),
            onClick = {
                val wanted = GoProKnown.choice.map { it.address }.filter { it in sel }
                GoProKnown.multi = wanted
                GoProKnown.choice.clear()
                // libère les caméras décochées
                val dropped = GoProMulti.keepOnly(wanted.drop(1))
                if (dropped.isNotEmpty()) RunLog.i("gopro", "GoPro décochées lâchées : ${dropped.size}")
                // reconnexion si la principale change ou n'est plus connectée
                val primary = wanted.firstOrNull()
                if (primary != null && (primary != Prefs.goproAddress || GoProBle.state.value != "connected")) {
                    GoProBle.disconnect()
                    GoProBle.connect(ctx, primary)
                }
                // les autres cochées : connexion simultanée
                for (addr in wanted.drop(1)) GoProMulti.connectExtra(ctx, addr)
                RunLog.i("gopro", "GoPro choisies : ${wanted.size}")
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = sel.isNotEmpty(),
        )
    }
}

/** Section « Mes GoPro » : liste des caméras connues, nommage, choix de la caméra par défaut. */
@Composable
fun MyGoProsSection() {
    var tick by remember { mutableStateOf(0) }
    tick                                              // lecture pour se recomposer après chaque changement
    val list = GoProKnown.list
    if (list.isEmpty()) return
    // This holds the address of the camera whose rename field is open, or null when none is open.
    // Only one field can be open at a time.
    var renaming by remember { mutableStateOf<String?>(null) }
    var nick by remember { mutableStateOf("") }
    Text(stringResource(R.string.mygp_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.mygp_hint))
    for (p in list) {
        val isDefault = p.address == GoProKnown.default
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The device name is added in parentheses only when a non-blank nickname is set.
            Text(
                (if (isDefault) "⭐ " else "") + GoProKnown.label(p.address) +
                    if (GoProKnown.nick(p.address).isNotBlank()) "  (${p.name})" else "",
                modifier = Modifier.weight(1f), fontWeight =
                if (isDefault) FontWeight.Bold else FontWeight.Normal,
            )
            // The current default camera gets no button to make it the default.
            if (!isDefault) TextButton(onClick = {
                GoProKnown.default = p.address; tick++
                RunLog.i("gopro", "GoPro par défaut choisie")
            }) { Lbl(R.string.mygp_default) }
            TextButton(onClick = { renaming = p.address; nick = GoProKnown.nick(p.address) }) {
                Lbl(R.string.mygp_rename)
            }
            TextButton(onClick = { GoProKnown.forget(p.address); tick++ }) {
                Lbl(R.string.mygp_forget)
            }
        }
        // réglage rapide de cette caméra
        GoProPresetRow(p.address)
        if (renaming == p.address) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = nick,
                    onValueChange = { nick = it.take(24) },
                    modifier = Modifier.weight(1f),
                    label = { Lbl(R.string.mygp_nick_hint) },
                    singleLine = true,
                )
                TextButton(onClick = {
                    GoProKnown.setNick(p.address, nick); renaming = null; tick++
                }) { Lbl(R.string.mygp_save) }
            }
        }
    }
}
