/*
 * Keeps a list of known GoPro cameras in shared preferences as JSON, ordered by last use, along
 * with a default address, per-address nicknames and a comma-separated multi-selection.
 * connectSmart reads that list and connects straight away when only one camera is known. Otherwise
 * it runs a six-second BLE scan filtered on one service UUID and hands the addresses it saw to
 * decide. decide then either names a camera for GoProBle.connect or fills the observable choice
 * list. GoProChoice shows that list as checkboxes, stores the selection in multi, connects the
 * first checked camera as primary and the others through GoProMulti. MyGoProsSection lists known
 * cameras so the user can set the default, rename or forget them.
 */
package com.example.pitbox

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** Module GoPro reconnexion intelligente (BDD adresses, choix si plusieurs en
 * portée, mémorisation auto, dernier connecté proposé). */
object GoProKnown {
    /**
     * lastUsed holds milliseconds from System.currentTimeMillis when remembered, and 0 for the
     * entry built from the single saved address.
     */
    data class Cam(val address: String, val name: String, val lastUsed: Long)

    /**
     * Uses the short keys "a", "n" and "t", which decode must read back unchanged.
     */
    fun encode(l: List<Cam>): String {
        val a = JSONArray()
        l.forEach {
            a.put(JSONObject().put("a", it.address).put("n", it.name).put("t", it.lastUsed))
        }
        return a.toString()
    }

    /**
     * Malformed JSON, or any entry missing "a", makes the whole result an empty list rather than a
     * partial one; a missing "n" or "t" becomes "" or 0.
     */
    fun decode(t: String): List<Cam> = runCatching {
        val a = JSONArray(t)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Cam(o.getString("a"), o.optString("n"), o.optLong("t"))
        }
    }.getOrDefault(emptyList())

    /** Ajoute ou met à jour une caméra ; la liste est triée par dernière utilisation. **/
    fun upsert(l: List<Cam>, address: String, name: String, now: Long): List<Cam> {
        // A blank name keeps the stored name, or "GoPro" for a new address. Example: [A(t=5),
        // B(t=9)] upserted with A at now=12 gives [A(12), B(9)].
        val old = l.firstOrNull { it.address == address }
        val nm = name.ifBlank { old?.name ?: "GoPro" }
        return (listOf(Cam(address, nm, now)) + l.filter { it.address != address })
            .sortedByDescending { it.lastUsed }
    }

    /** Décision pure. `force` => proposer tous ceux en portée.
     * Retourne (mode, caméras à proposer). */
    fun decide(
        known: List<Cam>, inRange: Set<String>,
        default: String = "", force: Boolean = false,
    ): Pair<String, List<Cam>> {
        // One known camera is returned whatever is in range. Example: known A,B,C, in range {B},
        // default A, no force: seen=[B]; the default is skipped because B was seen; the result is
        // "one" to [B].
        if (known.size == 1) return "one" to known
        val seen = known.filter { it.address in inRange }
        // With force, even a single camera in range is offered as a choice.
        if (force && seen.isNotEmpty()) return "choose" to seen
        val def = known.firstOrNull { it.address == default }
        // The default wins when it is in range, or when nothing at all was seen, which gives
        // "last"; if others were seen without it, those are used instead.
        if (def != null && (def.address in inRange || seen.isEmpty())) {
            val mode = if (def.address in inRange) "one" else "last"
            return mode to listOf(def)
        }
        if (seen.size == 1) return "one" to seen
        if (seen.size > 1) return "choose" to seen
        // Nothing seen and no usable default: the first known entry, which is the most recent
        // after upsert, is returned as "last".
        return "last" to known.take(1)
    }

    // ---- BDD adresses (prefs JSON) ----
    var list: List<Cam>
        get() {
            // Decodes the preference on every read; there is no cached copy.
            var l = decode(Prefs.sp.getString("gopro_known", "[]") ?: "[]")
            // Repli sur l'adresse GoPro enregistrée si aucune liste n'a encore été enregistrée
            if (l.isEmpty() && !Prefs.sp.contains("gopro_known") && Prefs.goproAddress.isNotEmpty())
                l = listOf(Cam(Prefs.goproAddress, "GoPro", 0))
            return l
        }
        set(v) { Prefs.sp.edit().putString("gopro_known", encode(v)).apply() }

    fun remember(address: String, name: String) { list = upsert(list, address, name, System.currentTimeMillis()) }
    /**
     * Clears the default as well when it pointed at the forgotten address.
     */
    fun forget(address: String) { list = list.filter { it.address != address }; if (default == address) default = "" }

    var default: String
        get() = Prefs.str("gopro_default")
        set(v) = Prefs.setShared("gopro_default", v)

    // Surnoms par adresse (objet JSON dans les prefs).
    fun nick(address: String): String = runCatching {
        // Returns "" when no nickname is stored or the stored JSON cannot be parsed.
        JSONObject(Prefs.str("gopro_nicks").ifEmpty { "{}" }).optString(address)
    }.getOrDefault("")

    /**
     * A blank nickname removes the entry, and others are stored trimmed; unparseable stored JSON
     * is replaced by a new object, so earlier nicknames are lost.
     */
    fun setNick(address: String, n: String) {
        val o = runCatching { JSONObject(Prefs.str("gopro_nicks").ifEmpty { "{}" }) }
            .getOrDefault(JSONObject())
        if (n.isBlank()) o.remove(address) else o.put(address, n.trim())
        Prefs.setShared("gopro_nicks", o.toString())
    }

    /** Libellé affiché : surnom, sinon nom connu, sinon "GoPro". */
    fun label(address: String): String {
        val n = nick(address); if (n.isNotBlank()) return n
        val k = list.firstOrNull { it.address == address }
        return k?.name?.takeIf { it.isNotBlank() } ?: "GoPro"
    }

    // Adresses séparées par des virgules.
    var multi: List<String>
        get() = (Prefs.sp.getString("gopro_multi", "") ?: "").split(',').filter { it.isNotBlank() }
        set(v) { Prefs.sp.edit().putString("gopro_multi", v.joinToString(",")).apply() }

    /**
     * Snapshot state, so GoProChoice recomposes when it changes; it is filled only when decide
     * returns "choose".
     */
    val choice: SnapshotStateList<Cam> = mutableStateListOf()  // plusieurs à portée : choix proposé
    /**
     * Prevents a second scan from starting while one runs, and makes GoProChoice show the search
     * hint.
     */
    val searching: MutableState<Boolean> = mutableStateOf(false)

    /** Connexion : scan BLE des GoPro en portée puis choix proposé / auto 1 / auto dernier. */
    fun connectSmart(ctx: Context, force: Boolean = false) {
        // Without force, nothing happens while a camera is connected or connecting.
        if (!force && (GoProBle.state.value == "connected" || GoProBle.state.value == "connecting")) return
        if (searching.value) return
        val known = list
        if (known.isEmpty()) return
        if (known.size == 1 && !force) { GoProBle.connect(ctx, known[0].address); return }
        // With no LE scanner available, the most recently used camera is connected without
        // scanning.
        val sc = ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
        if (sc == null) { GoProBle.connect(ctx, known[0].address); return }
        searching.value = true
        choice.clear()
        // Filled from scan callbacks and read later in the coroutine, so both sides lock on the
        // set itself.
        val seen = HashSet<String>()
        val cb = object : ScanCallback() {
            override fun onScanResult(t: Int, r: ScanResult) { synchronized(seen) { seen.add(r.device.address) } }
        }
        try {
            sc.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fea6-0000-1000-8000-00805f9b34fb")).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), cb)
        } catch (_: SecurityException) { searching.value = false; GoProBle.connect(ctx, known[0].address); return }
        // The scan stops after 6000 ms, and errors from stopScan are ignored; searching is cleared
        // before the decision.
        PitBoxApp.scope.launch {
            delay(6000)
            runCatching { sc.stopScan(cb) }
            searching.value = false
            val inR = synchronized(seen) { seen.toSet() }
            val (mode, only) = decide(known, inR, default, force)
            RunLog.i("gopro", "GoPro à portée : ${only.size} ($mode)")
            // In "last" mode the returned camera is connected even though it was not seen in the
            // scan.
            if (mode == "choose") choice.addAll(only)
            else only.firstOrNull()?.let { GoProBle.connect(ctx, it.address) }
        }
    }
}

/** Choix des GoPro trouvées par cases à cocher : connexion simultanée. */
@Composable
fun GoProChoice() {
    val ctx = LocalContext.current
    val searching by GoProKnown.searching
    if (searching) {
        HintText(stringResource(R.string.gpk_search))
        return
    }
    if (GoProKnown.choice.isEmpty()) return
    // sélection persistée, restreinte aux caméras réellement vues
    val sel = remember {
        val prev = GoProKnown.multi.filter { a -> GoProKnown.choice.any { it.address == a } }
        mutableStateListOf<String>().apply { addAll(prev.ifEmpty { listOf(GoProKnown.choice.first().address) }) }
    }
    Column {
        Text(stringResource(R.string.gpk_choose), fontWeight = FontWeight.SemiBold)
        // Iterates over a copy, because onClick clears choice.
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
        // The label takes the checked count as its format argument and switches to the plural
        // string above one.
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
                    // Drops the current link before connecting the new primary, whenever it
                    // differs from the saved address or is not connected.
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
    // The list, default and nicknames are read from preferences rather than snapshot state, so
    // each change bumps tick to force a recomposition.
    var tick by remember { mutableStateOf(0) }
    tick                                              // lecture pour se recomposer après chaque changement
    val list = GoProKnown.list
    if (list.isEmpty()) return
    var renaming by remember { mutableStateOf<String?>(null) }
    var nick by remember { mutableStateOf("") }
    Text(stringResource(R.string.mygp_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.mygp_hint))
    for (p in list) {
        val isDefault = p.address == GoProKnown.default
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When a nickname overrides the label, the stored camera name follows in parentheses.
            Text(
                (if (isDefault) "⭐ " else "") + GoProKnown.label(p.address) +
                    if (GoProKnown.nick(p.address).isNotBlank()) "  (${p.name})" else "",
                modifier = Modifier.weight(1f), fontWeight =
                if (isDefault) FontWeight.Bold else FontWeight.Normal,
            )
            if (!isDefault) TextButton(onClick = {
                GoProKnown.default = p.address; tick++
                RunLog.i("gopro", "GoPro par défaut choisie")
            }) { Lbl(R.string.mygp_default) }
            // Opens the editor prefilled with the current nickname; only one row edits at a time
            // because renaming holds a single address.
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
                // Saving a blank field removes the nickname through setNick.
                TextButton(onClick = {
                    GoProKnown.setNick(p.address, nick); renaming = null; tick++
                }) { Lbl(R.string.mygp_save) }
            }
        }
    }
}
