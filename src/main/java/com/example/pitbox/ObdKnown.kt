/*
 * Keeps a persisted list of known OBD Bluetooth readers and provides the Compose screens that
 * rename them, link them to cars, and forget them. The pure functions in ObdKnown take a reader
 * list and return a new list, and every edit follows the same read-modify-write shape: read
 * `list`, apply a pure function, assign the result back. The `list` setter stores JSON in
 * SharedPreferences and bumps `tick`. Each composable reads `tick.intValue` before `list`, so any
 * write recomposes it with fresh data. The reader chosen for the day depends on `dayCarId`,
 * `Prefs.obdAddress` and the car links.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Registry of the OBD Bluetooth readers known to PitBox (address, device name, nick, linked car).
 *
 * It tracks only OUR knowledge of the adapter. It never touches the Android system Bluetooth bond
 * table: forgetting merely removes our memory of the adapter.
 */
object ObdKnown {

    /**
     * A reader is identified by `address`, and every list function matches on it. `lastUsed` is
     * set from `System.currentTimeMillis()` in `remember` and controls the newest-first order.
     */
    data class Reader(
        val address: String,
        val device: String,
        val nick: String = "",
        val carId: String = "",
        val lastUsed: Long = 0L,
    ) {
        /** Local OBD nickname, falling back to the BT name and then the address. */
        fun label(): String = nick.ifBlank { device.ifBlank { address } }
    }

    /** Bumped on every mutation so observers re-read [list]. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** The day's selected car, kept in memory only (not in Prefs). */
    @Volatile
    var dayCarId: String = ""

    // ── pure logic ──────────────────────────────────────────────────────────────

    fun encode(l: List<Reader>): String {
        // The short keys "a", "d", "n", "c" and "t" must stay in step with `decode`, or stored
        // readers will lose fields or fail to parse.
        val arr = JSONArray()
        l.forEach { r ->
            arr.put(
                JSONObject()
                    .put("a", r.address)
                    .put("d", r.device)
                    .put("n", r.nick)
                    .put("c", r.carId)
                    .put("t", r.lastUsed)
            )
        }
        return arr.toString()
    }

    /**
     * Any failure drops the whole stored list to empty rather than keeping part of it. That
     * includes malformed JSON, a non-object element, or an entry without "a". Missing optional
     * keys become "" or 0.
     */
    fun decode(t: String): List<Reader> = runCatching {
        val arr = JSONArray(t)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Reader(
                address = o.getString("a"),
                device = o.optString("d"),
                nick = o.optString("n"),
                carId = o.optString("c"),
                lastUsed = o.optLong("t"),
            )
        }
    }.getOrElse { emptyList() }

    /** Remember (or refresh) an adapter, preserving its nick and linked car, newest first. */
    fun upsert(l: List<Reader>, address: String, device: String, now: Long): List<Reader> {
        // An existing entry keeps its nick and linked car. A blank `device` keeps the earlier name
        // instead of wiping it.
        val existing = l.firstOrNull { it.address == address }
        val r = (existing ?: Reader(address, device)).copy(
            device = device.ifBlank { existing?.device ?: "" },
            lastUsed = now,
        )
        // Example: with [B(t=5), A(t=9)], upserting A at now=20 gives [A(t=20), B(t=5)]. The
        // matching address is removed before the fresh copy is prepended, so no duplicates appear.
        return (listOf(r) + l.filterNot { it.address == address })
            .sortedByDescending { it.lastUsed }
    }

    /**
     * The nick is trimmed and capped at 40 characters. A blank result makes `label()` fall back to
     * the device name.
     */
    fun rename(l: List<Reader>, address: String, nick: String): List<Reader> =
        l.map { if (it.address == address) it.copy(nick = nick.trim().take(40)) else it }

    /**
     * Passing "" unlinks. Linking does not clear other readers already linked to the same car, and
     * `choose` then takes the first of them in list order.
     */
    fun link(l: List<Reader>, address: String, carId: String): List<Reader> =
        l.map { if (it.address == address) it.copy(carId = carId) else it }

    fun forget(l: List<Reader>, address: String): List<Reader> = l.filterNot { it.address == address }

    /**
     * The adapter to use: the car's adapter when linked, else the last chosen adapter, else the
     * most-recent known one, else none.
     */
    fun choose(l: List<Reader>, carId: String, last: String): String {
        // Example: if reader X is linked to car "c1", choosing for "c1" returns X even when `last`
        // is Y. With no link and `last` empty, the result is the head of the list, which is the
        // most recent after an upsert. An empty list with an empty `last` yields "".
        val byCar = l.firstOrNull { carId.isNotEmpty() && it.carId == carId }?.address
        return byCar ?: last.ifEmpty { l.firstOrNull()?.address ?: "" }
    }

    /**
     * The car linked to [address] when it belongs to a different (but known) car than [dayCarId];
     * null when no warning is needed (no active car, nothing linked, or the same car).
     */
    fun otherCar(l: List<Reader>, address: String, dayCarId: String): String? =
        l.firstOrNull { it.address == address }?.carId
            ?.takeIf { it.isNotEmpty() && dayCarId.isNotEmpty() && it != dayCarId }

    // ── live accessors (persist to SharedPreferences) ──────────────────────────

    var list: List<Reader>
        get() {
        // The JSON is decoded on every access, so callers that read `list` several times parse it
        // several times.
        val stored = decode(Prefs.sp.getString("obd_known", "[]") ?: "[]")
        // Fall back to the single previously-saved adapter.
        if (stored.isEmpty() && Prefs.obdAddress.isNotEmpty()) {
            // The fallback entry exists only in memory until some setter call writes a list back.
            return listOf(Reader(Prefs.obdAddress, "OBD"))
        }
        return stored
    }
        set(v) {
        // `apply()` writes asynchronously. The `tick` bump is what makes observing composables
        // re-read the list.
        Prefs.sp.edit().putString("obd_known", encode(v)).apply()
        tick.intValue += 1
    }

    fun remember(address: String, device: String) {
        // Timestamps the reader as just used, which moves it to the front of the list.
        list = upsert(list, address, device, System.currentTimeMillis())
    }

    fun forget(address: String) {
        // `rest` keeps the same newest-first order, so the replacement chosen below is the most
        // recently used remaining reader, or "" if none remain.
        val rest = forget(list, address)
        list = rest
        // Never leave the chosen slot pointing at a deleted reader.
        if (Prefs.obdAddress == address) Prefs.obdAddress = rest.firstOrNull()?.address.orEmpty()
        RunLog.i("obd", "Lecteur OBD oublié dans PitBox")
    }

    /**
     * Combines the in-memory day car with the saved chosen address through `choose`.
     */
    fun forDay(): String = choose(list, dayCarId, Prefs.obdAddress)

    // ── per-day "OBD OK" flag ──────────────────────────────────────────────────

    fun okForDay(dayId: String): Boolean = dayId.isNotEmpty() && Prefs.str("obd_ok_day") == dayId

    /**
     * Only one day id is stored, so marking a new day replaces the previous acknowledgement.
     */
    fun setOkForDay(dayId: String) {
        Prefs.sp.edit().putString("obd_ok_day", dayId).apply()
        tick.intValue += 1
    }

    // ── OS Bluetooth settings handoff ──────────────────────────────────────────

    /**
     * Open the Android Bluetooth settings screen so the user can bond a new reader via the system
     * UI. This only navigates the OS — it does not unpair or reset adapters.
     */
    fun openBluetoothSettings(ctx: Context) {
        // Failures to start the activity are caught and logged instead of crashing.
        // `FLAG_ACTIVITY_NEW_TASK` lets a non-Activity context start it.
        runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { RunLog.w("obd", "Réglages Bluetooth pas ouverts : ${it.javaClass.simpleName}") }
    }
}

/**
 * Lists every known reader with connect, rename, link and forget actions. The dialogs are driven
 * by three nullable states, where a non-null reader opens its dialog.
 */
@Composable
fun ObdReadersList(onConnect: (String) -> Unit) {
    // Read so the list recomposes when the known readers change.
    ObdKnown.tick.intValue
    val ctx = LocalContext.current
    val readers = ObdKnown.list
    var renaming by remember { mutableStateOf<ObdKnown.Reader?>(null) }
    var linking by remember { mutableStateOf<ObdKnown.Reader?>(null) }
    var forgetting by remember { mutableStateOf<ObdKnown.Reader?>(null) }

    // With no known readers nothing is drawn, not even the title. The state holders above are
    // still remembered first, so composition stays consistent when readers appear.
    if (readers.isEmpty()) return
    CardTitle(stringResource(R.string.obdk_title))

    for (r in readers) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(r.label(), fontWeight = FontWeight.Bold)
            val car = Repo.car(r.carId)
            // The Bluetooth name is shown as a hint only when a nick hides it in the label.
            // Without a nick, the label already falls back to the device name.
            val name = if (r.nick.isNotBlank() && r.device.isNotBlank()) r.device else null
            val link = if (car == null) stringResource(R.string.obdk_no_car)
                else stringResource(R.string.obdk_car_of, car.name.ifBlank { car.model })
            // Joins the optional device name and the car line, for example "OBDII · <car text>".
            HintText(listOfNotNull(name, link).joinToString(" · "))
            ButtonRow {
                PSecondaryButton(stringResource(R.string.obdk_connect), onClick = { onConnect(r.address) })
                PSecondaryButton(stringResource(R.string.obdk_rename), onClick = { renaming = r })
            }
            ButtonRow {
                PSecondaryButton(stringResource(R.string.obdk_link), onClick = { linking = r })
                PSecondaryButton(stringResource(R.string.obdk_forget), onClick = { forgetting = r })
            }
        }
    }

    renaming?.let { r ->
        var name by remember(r.address) { mutableStateOf(r.nick) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.obdk_rename_title)) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(stringResource(R.string.obdk_rename_label)) },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    ObdKnown.list = ObdKnown.rename(ObdKnown.list, r.address, name)
                    renaming = null
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    linking?.let { r ->
        ObdLinkDialog(r) { linking = null }
    }

    // Both buttons forget the reader in PitBox. The second one also opens the system Bluetooth
    // settings so the user can handle the OS pairing there.
    forgetting?.let { r ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            title = { Text(stringResource(R.string.obdk_forget_title, r.label())) },
            text = { Text(stringResource(R.string.obdk_forget_hint)) },
            confirmButton = {
                TextButton(onClick = {
                    ObdKnown.forget(r.address)
                    forgetting = null
                }) { Text(stringResource(R.string.obdk_forget)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    ObdKnown.forget(r.address)
                    forgetting = null
                    ObdKnown.openBluetoothSettings(ctx)
                }) { Text(stringResource(R.string.obdk_forget_os)) }
            },
        )
    }
}

/**
 * Asks whether the connected reader should be used for today's car when it is linked to a
 * different known car.
 */
@Composable
fun ObdOtherCarAsk(dayId: String) {
    ObdKnown.tick.intValue
    // The prompt appears only while connected, when the day is not yet acknowledged, and when
    // `otherCar` reports a mismatch. Example: the reader is linked to "c2" and the day car is
    // "c1", so the prompt appears.
    if (Obd.state.value != "connected") return
    if (ObdKnown.okForDay(dayId)) return
    val dayCar = ObdKnown.dayCarId
    val other = ObdKnown.otherCar(ObdKnown.list, Prefs.obdAddress, dayCar) ?: return
    val r = ObdKnown.list.firstOrNull { it.address == Prefs.obdAddress } ?: return
    // Unknown car ids render as "". The lambda is remembered so the same instance is reused across
    // recompositions.
    val name = remember { { id: String -> Repo.car(id)?.let { it.name.ifBlank { it.model } } ?: "" } }
    GommeMsg(stringResource(R.string.obdk_other_car, r.label(), name(other), name(dayCar)), Mood.CALM)
    ButtonRow {
        PSecondaryButton(stringResource(R.string.obdk_ok_day), onClick = { ObdKnown.setOkForDay(dayId) })
        // Linking the reader to the day car makes `otherCar` return null, so the prompt disappears
        // after the `tick` bump.
        PSecondaryButton(stringResource(R.string.obdk_link_here), onClick = {
            ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, dayCar)
        })
    }
}

/**
 * Lets the user unlink the reader or link it to any car from `Repo.data.cars`. Each choice writes
 * the list back and calls `onDone` to close the dialog.
 */
@Composable
fun ObdLinkDialog(r: ObdKnown.Reader, onDone: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.obdk_link_title)) },
        text = {
            Column {
                HintText(stringResource(R.string.obdk_link_hint))
                TextButton(onClick = {
                    ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, "")
                    onDone()
                }) { Text(stringResource(R.string.obdk_unlink)) }
                for (car in Repo.data.cars) {
                    TextButton(onClick = {
                        ObdKnown.list = ObdKnown.link(ObdKnown.list, r.address, car.id)
                        onDone()
                    }) { Text((if (car.id == r.carId) "✓ " else "") + car.name.ifBlank { car.model }) }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDone) { Text(stringResource(R.string.action_close)) } },
    )
}

/**
 * Shows the label and linked car of the reader at `address`, with a button that opens the link
 * dialog.
 */
@Composable
fun ObdConnectedCar(address: String) {
    ObdKnown.tick.intValue
    // An empty address or an unknown reader renders nothing.
    val r = ObdKnown.list.firstOrNull { it.address == address && address.isNotEmpty() } ?: return
    var linking by remember { mutableStateOf(false) }
    val car = Repo.car(r.carId)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val link = if (car == null) stringResource(R.string.obdk_no_car)
            else stringResource(R.string.obdk_car_of, car.name.ifBlank { car.model })
        HintText(r.label() + " · " + link, Modifier.weight(1f))
        PSecondaryButton(stringResource(R.string.obdk_link), onClick = { linking = true })
    }
    if (linking) ObdLinkDialog(r) { linking = false }
}
