/*
 * Listens for Bluetooth LE advertisements from Ruuvi sensors and shows them in a settings card.
 * RuuviListening ties a low-power background scan to composition. It starts the scan when the
 * feature is on and the Bluetooth permissions are granted, and stops it on dispose. The Ruuvi
 * object keeps a count of users, the list of heard sensors and the latest tracked and cabin
 * readings in Compose state, so the card redraws as advertisements arrive. The background scan and
 * the manual searches both go through onReading, which updates that state and writes tracked
 * readings to the day's log.
 */
package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Keeps the Ruuvi listener running while it is enabled and Bluetooth is allowed. */
@Composable
fun RuuviListening() {
    val ctx = LocalContext.current
    // Needs the preference plus every permission whose id is "bluetooth" or "bt_scan"; if the
    // filter finds none, all() on the empty list is true and only the preference counts.
    val ok = Prefs.ruuviOn && AppPermissions.all
        .filter { it.id == "bluetooth" || it.id == "bt_scan" }
        .all { AppPermissions.granted(ctx, it) }
    // rec is never read inside the effect; as a key it restarts the effect when recording starts
    // or stops, so start re-checks allowedNow with the new state.
    val rec = SessionStart.recording || RbRecorder.state.value == "on" || PhoneGps.state.value == "on"
    // When a key changes, the old effect is disposed (stop) before the new one runs (start), which
    // keeps Ruuvi's users count balanced.
    DisposableEffect(ok, rec) {
        if (ok) Ruuvi.start(ctx)
        // The ok captured when the effect ran decides the stop, so a stop is issued only for a
        // start that was counted.
        onDispose { if (ok) Ruuvi.stop() }
    }
}

/**
 * Settings card for the Ruuvi feature: switch, permission prompt, sensor list with favourites and
 * renaming, tracked-sensor placement, and cabin sensor with its heat threshold.
 */
@Composable
fun RuuviCard(onPerms: () -> Unit) {
    val ctx = LocalContext.current
    // Read so the card recomposes when permissions change.
    AppPermissions.tick.intValue
    // These remember the Prefs values from the first composition only; each later change writes
    // both the local state and Prefs.
    var on by remember { mutableStateOf(Prefs.ruuviOn) }
    var chosen by remember { mutableStateOf(Prefs.ruuviAddress) }
    var place by remember { mutableStateOf(Prefs.ruuviPlace) }
    val perms = AppPermissions.all.filter { it.id == "bluetooth" || it.id == "bt_scan" }
    PCard {
        CardTitle(stringResource(R.string.ruuvi_title))
        HintText(stringResource(R.string.ruuvi_intro))
        SwitchRow(
            stringResource(R.string.ruuvi_on),
            on,
            { on = it; Prefs.ruuviOn = it },
            stringResource(R.string.ruuvi_on_hint),
        )
        // Returning from the PCard lambda skips everything below, including RuuviListening, so no
        // background scan is requested while the switch is off.
        if (!on) return@PCard
        // With any Bluetooth permission missing, only the allow button is shown and the listener
        // is not composed.
        if (perms.any { !AppPermissions.granted(ctx, it) }) {
            PButton(stringResource(R.string.obd_allow), onPerms, Modifier.fillMaxWidth())
            return@PCard
        }
        // Composing the listener here adds one user to Ruuvi's count while the card is shown, on
        // top of any other RuuviListening in composition.
        RuuviListening()

        // Falls back to an ellipsis plus the last five characters of the address when no name is
        // stored, e.g. "AA:BB:CC:DD:EE:FF" shows as "…EE:FF".
        fun nameOf(a: String): String = Prefs.ruuviName(a).ifBlank { "\u2026" + a.takeLast(5) }

        var favs by remember { mutableStateOf(Prefs.ruuviFavs) }
        var renaming by remember { mutableStateOf<String?>(null) }
        val searching = Ruuvi.searching.value

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PSecondaryButton(stringResource(R.string.ruuvi_search), { Ruuvi.rescan(ctx) }, Modifier.weight(1f))
            if (searching) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        }
        HintText(
            stringResource(
                if (!searching && Ruuvi.seen.isNotEmpty()) R.string.ruuvi_list_hint else R.string.ruuvi_searching
            )
        )
        // Outside allowed times start does not begin listening; expert users get a one-shot read,
        // disabled while a search is running.
        if (!Ruuvi.allowedNow()) {
            HintText(stringResource(R.string.l329_off_day))
            if (Prefs.expert) {
                PSecondaryButton(
                    stringResource(R.string.l329_read_now),
                    { Ruuvi.readOnce(ctx) },
                    Modifier.fillMaxWidth(),
                    !searching,
                )
            }
        }

        val cabNow = Prefs.ruuviCabin
        // Row order comes from RuuviProto.order. An address in its result that has no entry in
        // seen gets a null m, and its row shows the away text.
        for (a in RuuviProto.order(Ruuvi.seen.map { it.first }, favs, chosen)) {
            val m = Ruuvi.seen.firstOrNull { it.first == a }?.second
            val fav = a in favs
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A favourite toggle updates the local set and Prefs together, so the ordering and
                // the stored list agree.
                IconButton(onClick = {
                    favs = if (fav) favs - a else favs + a
                    Prefs.ruuviFavs = favs
                }) {
                    Text(
                        if (fav) "\u2605" else "\u2606",
                        style = MaterialTheme.typography.titleLarge,
                        color = if (fav) Color(0xFFF9A825) else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { renaming = a }
                        .padding(vertical = 4.dp)
                ) {
                    Text(nameOf(a) + " \u270f\ufe0f", fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops the labels that do not apply, so a sensor can show both
                    // the track and cabin tags, one of them, or none.
                    val tags = listOfNotNull(
                        stringResource(R.string.ruuvi_tag_track).takeIf { a == chosen },
                        stringResource(R.string.ruuvi_tag_cabin).takeIf { a == cabNow },
                    )
                    HintText(
                        (if (m != null) stringResource(
                            R.string.ruuvi_val,
                            "%.1f".format(m.tempC),
                            m.humidity?.let { "%.0f".format(it) } ?: "?",
                        ) else stringResource(R.string.ruuvi_away)) +
                            tags.joinToString("") { " \u00b7 $it" }
                    )
                }
                if (a != chosen) {
                    // Tracking a sensor seeds Ruuvi.last with its current reading stamped now, or
                    // clears it when it has no reading, so fresh() cannot return the previous
                    // sensor's value.
                    TextButton(onClick = {
                        chosen = a
                        Prefs.ruuviAddress = a
                        Ruuvi.last.value = m?.let { it to System.currentTimeMillis() }
                    }) { Text(stringResource(R.string.ruuvi_track)) }
                }
            }
        }

        // The dialog is shown while renaming holds an address; save and cancel both reset it to
        // null.
        renaming?.let { a ->
            var name by remember(a) { mutableStateOf(Prefs.ruuviName(a)) }
            AlertDialog(
                onDismissRequest = { renaming = null },
                confirmButton = {
                    TextButton(onClick = {
                        Prefs.setRuuviName(a, name)
                        renaming = null
                    }) { Text(stringResource(R.string.save)) }
                },
                dismissButton = {
                    TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) }
                },
                title = { Text(stringResource(R.string.ruuvi_rename)) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        HintText("\u2026" + a.takeLast(8))
                        OutlinedTextField(
                            name,
                            { name = it.take(30) },
                            Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.ruuvi_name)) },
                            placeholder = { Text(stringResource(R.string.ruuvi_name_hint)) },
                            singleLine = true,
                        )
                    }
                },
            )
        }

        // Placement only matters for a tracked sensor; the keys "air" and "track" are what gets
        // stored in Prefs.
        if (chosen.isNotEmpty()) {
            HintText(stringResource(R.string.ruuvi_place))
            ChoiceRow(
                listOf(
                    "air" to stringResource(R.string.ruuvi_place_air),
                    "track" to stringResource(R.string.ruuvi_place_track),
                ),
                place,
                { place = it; Prefs.ruuviPlace = it },
            )
            HintText(
                stringResource(
                    if (place == "track") R.string.ruuvi_place_track_hint else R.string.ruuvi_place_air_hint
                )
            )
        }

        // Copied from Prefs at first composition; the clear and pick actions below update both
        // copies.
        var cab by remember { mutableStateOf(Prefs.ruuviCabin) }
        var seuil by remember { mutableStateOf(Prefs.cabinHeatC.toFloat()) }
        Text(stringResource(R.string.cabin_title), fontWeight = FontWeight.SemiBold)
        HintText(stringResource(R.string.cabin_hint))
        if (cab.isNotEmpty()) {
            val m = Ruuvi.seen.firstOrNull { it.first == cab }?.second
            // Shows the felt temperature from CabinHeat.feels, using temperature and humidity
            // (humidity may be null), next to the raw temperature.
            Text(
                if (m != null) stringResource(
                    R.string.cabin_now,
                    nameOf(cab),
                    "%.0f".format(CabinHeat.feels(m.tempC, m.humidity)),
                    "%.1f".format(m.tempC),
                ) else stringResource(R.string.ruuvi_fav_away, nameOf(cab))
            )
            // Clearing empties both the local value and Prefs, which hides the threshold slider.
            TextButton(onClick = {
                cab = ""
                Prefs.ruuviCabin = ""
            }) { Text(stringResource(R.string.cabin_clear)) }
        }
        // Every heard sensor except the tracked and current cabin ones is offered; picking one
        // also seeds Ruuvi.cabin so a value is there before the next advertisement.
        for ((a, m) in Ruuvi.seen.filter { it.first != chosen && it.first != cab }) {
            PSecondaryButton(
                stringResource(R.string.cabin_pick, nameOf(a), "%.1f".format(m.tempC)),
                {
                    cab = a
                    Prefs.ruuviCabin = a
                    Ruuvi.cabin.value = m to System.currentTimeMillis()
                },
                Modifier.fillMaxWidth(),
            )
        }
        if (cab.isNotEmpty()) {
            Text(stringResource(R.string.cabin_threshold, seuil.toInt()))
            // Range 28–45 with 16 steps gives 18 positions one degree apart, so toInt() keeps the
            // exact value.
            Slider(
                seuil,
                { seuil = it; Prefs.cabinHeatC = it.toInt() },
                valueRange = 28f..45f,
                steps = 16,
            )
        }
    }
}

/**
 * Capteurs Ruuvi : écoute des annonces Bluetooth (données fabricant 0x0499, RuuviProto), les
 * jours de roulage ou pendant un enregistrement. Le capteur suivi alimente le journal du jour
 * (RuuviLog) ; le capteur d'habitacle, la chaleur ressentie (CabinHeat).
 */
@SuppressLint("MissingPermission")
object Ruuvi {
    private const val TAG = "ruuvi"
    /** Une mesure plus vieille ne compte plus comme mesure du moment. */
    private const val FRESH_MS = 10 * 60_000L
    /** Durée d'une recherche lancée à la main. */
    private const val SEARCH_MS = 20_000L

    /** Recherche lancée à la main en cours. */
    val searching = mutableStateOf(false)
    /** Capteurs entendus : (adresse, dernière mesure), dans l'ordre d'arrivée. */
    val seen = mutableStateListOf<Pair<String, RuuviProto.Reading>>()
    /** Dernière mesure du capteur suivi, avec son instant. */
    val last = mutableStateOf<Pair<RuuviProto.Reading, Long>?>(null)
    /** Dernière mesure du capteur d'habitacle, avec son instant. */
    val cabin = mutableStateOf<Pair<RuuviProto.Reading, Long>?>(null)

    /** Créneaux écartés du jour : une mesure qui y tombe n'est ni gardée ni montrée. */
    @Volatile private var ignored: List<Pair<Long, Long>> = emptyList()
    /**
     * Counts start calls not yet matched by stop; the background scan is stopped only when it
     * falls to zero.
     */
    private var users = 0
    /**
     * Application context stored by start and search; onReading needs it to write to RuuviLog.
     */
    private var app: Context? = null
    /**
     * Non-null while the background scan is registered; onScanFailed also clears it so a later
     * start can try again.
     */
    private var listening: BluetoothLeScanner? = null
    /**
     * True during a one-shot read: onReading then logs even when not allowed and ends the search
     * at the first tracked reading.
     */
    @Volatile private var once = false

    /** Lecture permise : jour de roulage (pas une sortie « run ») ou enregistrement en cours. */
    fun allowedNow(): Boolean = RuuviProto.allowed(
        Repo.data.days.map { it.date to (it.kind == "run") }, RuuviLog.today(), SessionStart.recording)

    /**
     * Replaces the whole list of excluded windows at once.
     */
    fun setIgnoredNow(w: List<Pair<Long, Long>>) { ignored = w }

    /**
     * Both ends are inclusive: with a window (1000, 2000), t = 2000 is excluded.
     */
    private fun inIgnored(t: Long) = ignored.any { (a, b) -> t in a..b }

    /** Mesure du capteur suivi de moins de 10 min, hors créneau écarté ; sinon null. */
    fun fresh(): RuuviProto.Reading? {
        val (m, at) = last.value ?: return null
        // Stale at exactly ten minutes because of >=: a reading at 600 000 ms counts until 1 199
        // 999 ms. A reading inside an excluded window is also hidden.
        if (System.currentTimeMillis() - at >= FRESH_MS || inIgnored(at)) return null
        return m
    }

    /**
     * Null when there is no BluetoothManager or adapter, or Bluetooth is off; callers then return
     * without scanning or logging.
     */
    private fun scanner(ctx: Context): BluetoothLeScanner? =
        ctx.getSystemService(BluetoothManager::class.java)?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner

    /**
     * An empty data array matches any advertisement carrying this company id whatever its payload;
     * RuuviProto.parse sorts out the rest.
     */
    private fun filters() = listOf(ScanFilter.Builder().setManufacturerData(RuuviProto.COMPANY, ByteArray(0)).build())

    /** Écoute en tâche de fond (économe), tant qu'au moins un écran la demande et que la lecture est permise. */
    fun start(ctx: Context) {
        app = ctx.applicationContext
        // Counted even when no scan starts (already listening, not allowed, or no scanner), so
        // each start still needs a matching stop.
        users++
        if (listening != null || !allowedNow()) return
        val sc = scanner(ctx) ?: return
        try {
            // listening is set only if startScan returns without throwing; a failure is logged and
            // the user count is kept.
            sc.startScan(filters(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), listenCb)
            listening = sc
            RunLog.d(TAG, "Écoute des capteurs Ruuvi")
        } catch (e: Exception) {
            RunLog.w(TAG, "Écoute Ruuvi impossible : ${e.javaClass.simpleName}")
        }
    }

    fun stop() {
        // The guard keeps the count from going negative when stop is called more often than start.
        if (users > 0) users--
        if (users > 0) return
        // runCatching swallows errors from stopScan, for example with Bluetooth off; listening is
        // cleared either way.
        runCatching { listening?.stopScan(listenCb) }
        listening = null
    }

    /** Nouvelle recherche : la liste repart de zéro. */
    fun rescan(ctx: Context) {
        // seen is emptied before the search, so the list shows only sensors heard from now on.
        seen.clear()
        search(ctx, false)
    }

    /** Lecture unique du capteur suivi, même hors journée de roulage. */
    fun readOnce(ctx: Context) = search(ctx, true)

    private fun search(ctx: Context, one: Boolean) {
        app = ctx.applicationContext
        // A request made while a search is running is ignored, including a readOnce during a
        // rescan.
        if (searching.value) return
        val sc = scanner(ctx) ?: return
        // Set before startScan so the first callbacks already see the one-shot mode.
        once = one
        try {
            sc.startScan(filters(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), searchCb)
        } catch (e: Exception) {
            RunLog.w(TAG, "Recherche Ruuvi impossible : ${e.javaClass.simpleName}")
            return
        }
        // Raised only after the scan has started, so a failed start leaves searching false.
        searching.value = true
        PitBoxApp.scope.launch {
            // A one-shot read ends as soon as the tracked tag has answered (see onReading).
            val end = System.currentTimeMillis() + SEARCH_MS
            // Polls every 250 ms and leaves after 20 s, or sooner when onReading or onScanFailed
            // clears searching; the scan can run up to 250 ms after that.
            while (searching.value && System.currentTimeMillis() < end) delay(250)
            runCatching { sc.stopScan(searchCb) }
            searching.value = false
            once = false
        }
    }

    private fun onReading(r: ScanResult) {
        // Results without a scan record, without this company's data, or that RuuviProto.parse
        // rejects are ignored.
        val data = r.scanRecord?.getManufacturerSpecificData(RuuviProto.COMPANY) ?: return
        val m = RuuviProto.parse(data) ?: return
        val a = r.device.address
        val now = System.currentTimeMillis()
        val i = seen.indexOfFirst { it.first == a }
        // Each address keeps a single entry, replaced in place, so the list stays in first-heard
        // order.
        if (i >= 0) seen[i] = a to m else seen.add(a to m)
        // The cabin reading is updated whether or not reading is allowed now.
        if (a == Prefs.ruuviCabin) cabin.value = m to now
        // Only the tracked sensor goes on to update last and the log.
        if (a != Prefs.ruuviAddress) return
        last.value = m to now
        val ctx = app ?: return
        // last is set even inside an excluded window; fresh() then hides it by its timestamp, and
        // it is never logged.
        if ((allowedNow() || once) && !inIgnored(now)) RuuviLog.add(ctx, m.tempC, now)
        if (once) {
            RunLog.i(TAG, "Capteur Ruuvi lu : ${"%.1f".format(m.tempC)} °C")
            once = false
            // Clearing searching makes the polling loop in search stop the scan and reset once.
            searching.value = false
        }
    }

    /**
     * Both callbacks send results to onReading and differ only in how a failure is handled.
     */
    private val listenCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) = onReading(r)
        override fun onScanFailed(errorCode: Int) {
            RunLog.w(TAG, "Écoute Ruuvi impossible ($errorCode)")
            // The user count is left as is, so stop calls still balance the earlier starts.
            listening = null
        }
    }

    private val searchCb = object : ScanCallback() {
        override fun onScanResult(type: Int, r: ScanResult) = onReading(r)
        override fun onScanFailed(errorCode: Int) {
            RunLog.w(TAG, "Recherche Ruuvi impossible ($errorCode)")
            // Ending searching lets the polling loop exit and call stopScan.
            searching.value = false
        }
    }
}
