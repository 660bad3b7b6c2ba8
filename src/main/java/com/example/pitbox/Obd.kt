package com.example.pitbox

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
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
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateMapOf
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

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
                val known = ObdKnown.list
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

/** Valeurs OBD en direct sous la carte : régime, gaz, pédale, températures, tension. */
@Composable
fun ObdLive() {
    val car = ThrottleCal.liveCar()
    val rows = listOf(
        "rpm" to R.string.obd_rpm, "throttle" to R.string.obd_throttle, "pedal" to R.string.obd_pedal,
        "coolant" to R.string.obd_coolant, "intake" to R.string.obd_intake, "oil" to R.string.obd_oil,
        "volt" to R.string.obd_volt,
    )
    // A key not yet answered by the car shows no cell.
    rows.forEach { (k, lbl) ->
        val v = when (k) {
            "throttle" -> ThrottleCal.show(Obd.values[k], car)
            "pedal" -> PedalCal.show(Obd.values[k], car)
            else -> Obd.values[k]
        } ?: return@forEach
        Column {
            Text(stringResource(lbl), style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                when (k) {
                    "volt" -> "%.1f V".format(v)
                    "throttle", "pedal" -> "%.0f %%".format(v)
                    "rpm" -> "%.0f".format(v)
                    else -> "%.0f °C".format(v)
                },
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Lecteur OBD ELM327 en Bluetooth classique (port série SPP) : initialisation AT, puis boucle
 * des PID (Elm + ObdExtra) dans un fil à part. Les valeurs vont dans [values] et dans la trace
 * de session (ObdRec).
 */
object Obd {
    private const val TAG = "obd"

    /** Appareil appairé : adresse, nom, service série (SPP) annoncé, classe majeure Bluetooth. */
    data class Dev(val address: String, val name: String, val spp: Boolean, val major: Int)

    /** "", "connecting", "connected", "error" */
    val state = mutableStateOf("")
    /** Dernière valeur lue par clé (rpm, throttle, coolant, volt, clés d'ObdExtra…). */
    val values = mutableStateMapOf<String, Double>()
    /** Analyse des PID supportés en cours. */
    val scanning = mutableStateOf(false)
    /** Analyse demandée par l'écran ; la boucle la lance entre deux tours. */
    @Volatile var scanRequested = false
    /** Rapport de la dernière analyse ("" = rien à montrer). */
    val report = mutableStateOf("")
    /** Nom du lecteur connecté, "" hors connexion. */
    @Volatile var connectedName = ""

    /** Trois réponses vides de suite : le PID n'est plus demandé pendant cette connexion. */
    private const val MISSES = 3
    /** Tension (ATRV) relue toutes les 10 s. */
    private const val VOLT_MS = 10_000L

    @Volatile private var socket: BluetoothSocket? = null
    /** Numéro de la connexion en cours : un fil d'une connexion passée n'écrit plus l'état. */
    @Volatile private var gen = 0

    /** Appareils appairés du téléphone, triés par nom ; vide sans Bluetooth ni autorisation. */
    @SuppressLint("MissingPermission")
    fun bonded(ctx: Context): List<Dev> = try {
        if (!ExtGps.btGranted(ctx)) emptyList()
        else ctx.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices?.map { d ->
            Dev(
                d.address, d.name ?: d.address,
                d.uuids?.any { it.uuid == ExtGps.SPP } == true,
                d.bluetoothClass?.majorDeviceClass ?: ObdFilter.UNCATEGORIZED,
            )
        }?.sortedBy { it.name.lowercase(Locale.ROOT) } ?: emptyList()
    } catch (_: SecurityException) { emptyList() }

    /** Ouvre le lien avec le lecteur [address] ; une connexion ouverte est d'abord fermée. */
    fun connect(ctx: Context, address: String) {
        if (address.isBlank()) return
        close()
        val app = ctx.applicationContext
        val my = ++gen
        state.value = "connecting"
        Thread({ run(app, address, my) }, "obd").start()
    }

    /** Ferme le lien ; la trace en cours est close. */
    fun disconnect() {
        if (state.value.isNotEmpty()) RunLog.i(TAG, "OBD déconnecté")
        gen++
        close()
        state.value = ""
    }

    /** Connecte [s] ; en cas d'échec, le ferme avant de relancer l'erreur. */
    @SuppressLint("MissingPermission")
    private fun connectOrClose(s: BluetoothSocket): BluetoothSocket = try {
        s.connect()
        s
    } catch (e: Exception) {
        runCatching { s.close() }
        throw e
    }

    private fun close() {
        runCatching { socket?.close() }
        socket = null
        connectedName = ""
        values.clear()
        scanning.value = false
        scanRequested = false
        ObdRec.close()
    }

    @SuppressLint("MissingPermission")
    private fun run(app: Context, address: String, my: Int) {
        try {
            if (!ExtGps.btGranted(app)) throw IOException("autorisation Bluetooth refusée")
            val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
                ?: throw IOException("pas de Bluetooth")
            runCatching { adapter.cancelDiscovery() }
            val dev = adapter.getRemoteDevice(address)
            val name = runCatching { dev.name }.getOrNull() ?: address
            RunLog.i(TAG, "Connexion au lecteur OBD « $name »")
            runCatching { dev.uuids?.let { u -> HwServices.noteSdp("obd", u.map { it.uuid.toString() }) } }
            // Connexion chiffrée d'abord, sinon sans chiffrement.
            val sock = try {
                connectOrClose(dev.createRfcommSocketToServiceRecord(ExtGps.SPP))
            } catch (e: IOException) {
                RunLog.d(TAG, "Connexion sécurisée refusée (${e.javaClass.simpleName}) : essai sans chiffrement")
                connectOrClose(dev.createInsecureRfcommSocketToServiceRecord(ExtGps.SPP))
            }
            if (my != gen) { runCatching { sock.close() }; return }
            socket = sock
            val input = sock.inputStream
            val output = sock.outputStream
            val ask = { cmd: String, ms: Long -> send(input, output, cmd, ms) }
            ask("ATZ", 3000L)
            for (c in listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATSP0")) ask(c, 1000L)
            val ati = ask("ATI", 1000L).lines().map { it.replace(">", "").trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            // La première demande lance la recherche du protocole : elle peut être longue.
            if (!Elm.answered(ask("0100", 10_000L))) throw IOException("pas de réponse du véhicule")
            if (my != gen) return
            connectedName = name
            ObdExtra.load()
            ObdExtra.missing.value = emptySet()
            state.value = "connected"
            RunLog.i(TAG, "OBD connecté : $name ($ati)")
            loop(app, my, ati, ask)
        } catch (e: Exception) {
            if (my == gen) {
                RunLog.w(TAG, "OBD : ${e.javaClass.simpleName} ${e.message ?: ""}")
                close()
                state.value = "error"
            }
        }
    }

    /** Boucle des PID : les PID dus (Elm + ObdExtra) à chaque tour, la tension toutes les 10 s. */
    private fun loop(app: Context, my: Int, ati: String, ask: (String, Long) -> String) {
        val last = HashMap<String, Long>()      // PID -> dernière demande
        val misses = HashMap<String, Int>()
        val skip = HashSet<String>()
        var voltAt = 0L
        var asked = 0
        var from = System.currentTimeMillis()
        while (my == gen) {
            ObdRec.sync(app, SessionStart.recording)
            if (scanRequested) scan(ati, ask)
            val now = System.currentTimeMillis()
            if (now - voltAt >= VOLT_MS) {
                voltAt = now
                Elm.volts(ask("ATRV", 1000L))?.let { put("volt", it) }
            }
            val due = (Elm.due(last, now, skip) + ObdExtra.due(last, now, skip)).distinctBy { it.pid }
            if (due.isEmpty()) { Thread.sleep(20); continue }
            for (p in due) {
                if (my != gen) return
                last[p.pid] = now
                val resp = ask("01" + p.pid, 1000L)
                asked++
                val v = Elm.parse(p.pid, resp)
                if (v != null) {
                    misses.remove(p.pid)
                    put(p.key, v)
                    continue
                }
                if (resp.isBlank() || "ERROR" in resp.uppercase()) Diag.obdErrors++
                val n = (misses[p.pid] ?: 0) + 1
                misses[p.pid] = n
                if (n >= MISSES && skip.add(p.pid)) {
                    RunLog.d(TAG, "PID ${p.pid} (${p.key}) sans réponse : plus demandé")
                    if (ObdExtra.active.any { k -> ObdExtra.pidsOf(k).any { it.pid == p.pid } })
                        ObdExtra.missing.value = ObdExtra.missing.value + p.pid
                }
            }
            // Débit réel du lien, en PID par seconde, mesuré sur 5 s.
            val t = System.currentTimeMillis()
            if (t - from >= 5000L) {
                ObdExtra.capacity = asked * 1000.0 / (t - from)
                asked = 0; from = t
            }
        }
    }

    private fun put(key: String, v: Double) {
        val t = System.currentTimeMillis()
        values[key] = v
        ObdRec.add(t, key, v)
        Diag.obd.add(t)
    }

    /** Analyse : PID supportés (tables 00, 20, 40…), puis une lecture décodée de chacun. */
    private fun scan(ati: String, ask: (String, Long) -> String) {
        scanning.value = true
        scanRequested = false
        try {
            val pids = ArrayList<String>()
            var base = 0
            while (base <= 0xE0) {
                val sup = ObdScan.supported(base, ask("01%02X".format(base), 4000L))
                pids += sup
                if ("%02X".format(base + 0x20) !in sup) break
                base += 0x20
            }
            val sb = StringBuilder("Adaptateur : ").append(ati).append('\n')
            Elm.volts(ask("ATRV", 1000L))?.let { sb.append("Tension : ").append("%.1f V".format(Locale.ROOT, it)).append('\n') }
            sb.append("PID supportés : ").append(pids.size).append('\n')
            // Les PID de table (20, 40…) ne portent pas de mesure.
            for (pid in pids.filter { it.toInt(16) % 0x20 != 0 }) {
                sb.append("PID ").append(pid).append(" · ").append(ObdScan.name(pid)).append(" : ")
                    .append(ObdScan.describe(pid, ask("01$pid", 1000L))).append('\n')
            }
            report.value = sb.toString().trim()
            RunLog.i(TAG, "Analyse OBD : ${pids.size} PID supportés")
        } finally {
            scanning.value = false
        }
    }

    /** Envoie une commande et lit la réponse jusqu'à l'invite '>' de l'ELM327, ou jusqu'au délai. */
    private fun send(input: InputStream, output: OutputStream, cmd: String, timeoutMs: Long): String {
        // Reste d'une réponse arrivée après son délai : jeté.
        while (input.available() > 0) input.read()
        output.write((cmd + "\r").toByteArray(Charsets.US_ASCII))
        output.flush()
        val sb = StringBuilder()
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (input.available() <= 0) { Thread.sleep(5); continue }
            val c = input.read()
            if (c < 0) throw IOException("fin du flux")
            if (c.toChar() == '>') break
            sb.append(c.toChar())
        }
        return sb.toString()
    }
}
