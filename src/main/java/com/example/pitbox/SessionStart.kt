/*
 * This object runs the pre-start screen of a driving session. It works out which devices are
 * ticked, from a planned day, from the quick-screen preferences or from every remembered device.
 * It turns live device states into readiness levels and warnings, and it starts and ends
 * recording. Gear lists go through gearOf or quickGear, then chrono, which settles the worn GPS
 * and reorders by ALL, and then on to tileOrder, toConnect and go. Shared state lives in Prefs, in
 * startedAt and in the volatile flags. go sets startedAt and goproInGear, and it wires the volume
 * keys to stop with the same gear list.
 */
package com.example.pitbox

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import java.time.LocalDate
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext

/**
 * Départ d'une session de pilotage : choix de l'équipement, connexions,
 * lancement et fin de session, avertissements affichés avant le départ.
 */
object SessionStart {

    /** Les six cases cochables. */
    val ALL = listOf("racebox", "extgps", "gopro", "obd", "hr", "phonecam")

    /** GPS exclusifs : cocher l'un décoche l'autre. */
    val EXCLUSIVE = mapOf("racebox" to "extgps", "extgps" to "racebox")

    /** Tuile du GPS du téléphone. */
    const val PHONE = "phone"

    /** Ordre fixe des tuiles de départ. */
    val TILE_ORDER = listOf("racebox", "extgps", PHONE, "phonecam", "gopro", "obd", "hr")

    /** Heure de départ de la session en cours (0 tant qu'aucun départ). */
    val startedAt: MutableLongState = mutableLongStateOf(0L)

    /** Écran de départ ouvert. */
    @Volatile
    var screenOpen: Boolean = false

    /** GoPro cochée au dernier départ (null avant tout départ). */
    @Volatile
    var goproInGear: Boolean? = null

    /** États GoPro considérés comme au repos. */
    val GOPRO_IDLE = setOf("", "done")

    /** Session en cours : RaceBox ou GPS du téléphone qui enregistre, ou caméra qui filme. */
    val recording: Boolean get() =
        RbRecorder.state.value == "on" || PhoneGps.state.value == "on" ||
            PhoneCam.state.value == "rec"

    // ── Équipement du jour ───────────────────────────────────────────

    /** Équipement mémorisé pour le jour s'il y en a un, sinon tout ce qui est connu. */
    fun gearOf(day: TrackDay?, known: (String) -> Boolean): List<String> =
        day?.gear?.takeIf { it.isNotEmpty() } ?: ALL.filter { known(it) }

    /** Équipement du jour, avec le GPS porté ajusté par [chrono]. */
    fun gearFor(day: TrackDay?): List<String> =
        chrono(gearOf(day) { known(it) }, GpsDev.kind, { known(it) }, manualToday())

    // ── Écran rapide (sans journée planifiée) ────────────────────────

    fun quickGear(): List<String> {
        // Splitting an empty saved string gives a single empty id, which the ALL filter removes,
        // so a saved but empty selection becomes an empty list, not null.
        val saved = Prefs.sp.getString("quick_gear", null)?.split(',')
            ?.filter { it in ALL }
        if (saved != null) {
            // Une case connue mais retirée à la main reste retirée.
            val off = Prefs.sp.getString("quick_gear_off", "")!!.split(',').toSet()
            // saveQuickGear writes every unticked id into quick_gear_off, so a known device is
            // added back only when that list lacks it. If quick_gear_off is missing, the split
            // yields only an empty string, so every known device is added.
            val gear = ALL.filter { it in saved || (known(it) && it !in off) }
            // Unless the GPS was chosen by hand today, chrono drops both worn GPS and puts back
            // the one GpsDev.kind names, if it is known.
            return chrono(gear, GpsDev.kind, { known(it) }, manualToday())
        }
        return ALL.filter { known(it) }
    }

    /**
     * Only ids from ALL are kept, and on and off split ALL between them, so each of the six ids
     * lands in exactly one of the two keys.
     */
    fun saveQuickGear(g: List<String>) {
        val on = ALL.filter { it in g }
        val off = ALL.filter { it !in g }
        // apply writes in the background. quickGear reads both keys together, so they are always
        // updated in the same edit.
        Prefs.sp.edit()
            .putString("quick_gear", on.joinToString(","))
            // Mémoire des coches écartées : sépare « jamais coché » de
            // « coché puis retiré ».
            .putString("quick_gear_off", off.joinToString(",")).apply()
    }

    /** Ajuste le GPS porté de l'équipement :
     *  - choix manuel du jour ([markManual]) : l'équipement reste tel quel ;
     *  - sinon RaceBox et extGPS sont retirés, puis le GPS indiqué par [kind]
     *    est remis s'il est connu.
     *  Les autres cases ne sont jamais touchées ; le résultat suit l'ordre de [ALL]. */
    fun chrono(gear: List<String>, kind: String, known: (String) -> Boolean, manual: Boolean): List<String> {
        // A manual choice returns the list untouched: its order, and both GPS if both are present,
        // stay as given.
        if (manual) return gear
        // Only the kinds racebox and extgps grant a GPS, and only if known() accepts it; any other
        // kind leaves the gear with no worn GPS.
        val octroi = when (kind) {
            "racebox" -> "racebox"
            "extgps" -> "extgps"
            else -> null
        }?.takeIf(known)
        // Example: gear [gopro, extgps] with kind racebox and a known RaceBox gives [gopro,
        // racebox].
        val quoi = gear.filter { it != "racebox" && it != "extgps" } + listOfNotNull(octroi)
        // Filtering ALL restores the fixed order, here [racebox, gopro], and drops duplicates and
        // unknown ids.
        return ALL.filter { it in quoi }
    }

    /** Équipement de la journée [dayId] si elle existe, sinon celui de l'écran rapide. */
    fun gearNow(dayId: String?): List<String> =
        dayId?.let { Repo.day(it) }?.let { gearFor(it) } ?: quickGear()

    /** Vrai si le GPS a été choisi à la main aujourd'hui. */
    fun manualToday(): Boolean =
        Prefs.str("gps_gear_manual") == LocalDate.now().toString()

    /** Note que le GPS a été choisi à la main aujourd'hui. */
    fun markManual() = Prefs.putStr("gps_gear_manual", LocalDate.now().toString())

    /** Voiture de l'écran rapide, mémorisée pour la journée seulement. */
    var quickCar: String
        get() = Prefs.str("quick_car").split('|')
            .let { if (it.size == 2 && it[0] == LocalDate.now().toString()) it[1] else "" }
        set(v) = Prefs.putStr("quick_car", "${LocalDate.now()}|$v")

    /** Lignes affichées : les cases cochées et celles déjà connues. */
    fun rows(gear: List<String>, known: (String) -> Boolean): List<String> =
        ALL.filter { it in gear || known(it) }

    /** Cases cochées et connues, ni connectées ni en cours de connexion. */
    fun toConnect(gear: List<String>, known: (String) -> Boolean, state: (String) -> String): List<String> =
        ALL.filter { it in gear && known(it) && state(it) != "connected" && state(it) != "connecting" }

    // ── Niveaux d'état ───────────────────────────────────────────────

    /** 0 = non connecté, 1 = connecté mais pas prêt, 2 = prêt. */
    fun level(id: String, connected: Boolean, calibrated: Boolean, gpsOk: Boolean = true): Int =
        when {
            // A disconnected device is always level 0, whatever its fix or calibration.
            !connected -> 0
            // Les deux GPS restent orange tant qu'ils n'ont pas de position exploitable.
            id == "racebox" && !gpsOk -> 1
            // The RaceBox needs both a fix and today's calibration to reach 2, extGPS only a fix,
            // and any other connected device is 2 at once.
            id == "racebox" && !calibrated -> 1
            id == "extgps" && !gpsOk -> 1
            else -> 2
        }

    /** Vrai si l'appareil a une adresse mémorisée (ou une liste connue). */
    fun known(id: String): Boolean = when (id) {
        "racebox" -> Prefs.rbAddress.isNotEmpty() && Prefs.rbLinkOn
        "extgps" -> ExtGps.address.isNotEmpty()
        "gopro" -> Prefs.goproAddress.isNotEmpty() || GoProKnown.list.isNotEmpty()
        "obd" -> Prefs.obdAddress.isNotEmpty() || ObdKnown.list.isNotEmpty()
        "hr" -> Prefs.hrAddress.isNotEmpty()
        else -> false
    }

    // ── Lecture d'état en direct ────────────────────────────────────────

    fun connected(id: String): Boolean = when (id) {
        "racebox" -> RaceBoxBle.state.value == "connected"
        "extgps" -> ExtGps.state.value == "on"
        "phonecam" -> PhoneCam.allowed(PitBoxApp.instance)
        "gopro" -> GoProBle.state.value == "connected"
        "hr" -> HeartRate.state.value == "connected"
        "obd" -> Obd.state.value == "connected"
        else -> false
    }

    /** État de connexion ramené à "connected", "connecting" ou l'état brut de l'appareil. */
    fun stateOf(id: String): String = when (id) {
        "extgps" -> when (ExtGps.state.value) {
            "on" -> "connected"
            "connecting", "lost" -> "connecting"
            else -> ""
        }
        "phonecam" -> if (PhoneCam.allowed(PitBoxApp.instance)) "connected" else ""
        "hr" -> HeartRate.state.value
        "obd" -> Obd.state.value
        "gopro" -> GoProBle.state.value
        "racebox" -> RaceBoxBle.state.value
        else -> ""
    }

    /** Lance la connexion d'un appareil depuis l'écran de départ. */
    fun connect(ctx: Context, id: String) {
        when (id) {
            "racebox" -> if (RaceBoxBle.state.value != "connecting")
                // Skipped while an attempt is already in progress, so repeated taps do not open a
                // second connection.
                RaceBoxBle.connect(ctx, Prefs.rbAddress)
            "extgps" -> if (!ExtGps.active) { ExtSky.clear(); ExtGps.start(ctx, onFix = {}) }
            "gopro" -> GoProKnown.connectSmart(ctx)
            // Adresse OBD choisie pour le jour, mémorisée avant de connecter.
            "obd" -> if (Obd.state.value != "connecting")
                // If no address is found for the day, nothing happens. Otherwise the address
                // becomes the saved default and is remembered before Obd.connect uses it.
                ObdKnown.forDay().takeIf { it.isNotEmpty() }?.let { a ->
                    Prefs.obdAddress = a; ObdKnown.remember(a, ""); Obd.connect(ctx, a)
                }
            "hr" -> if (HeartRate.state.value != "connecting")
                HeartRate.connect(ctx, Prefs.hrAddress)
        }
        RunLog.i("depart", "Connexion demandée depuis l'écran de départ : $id")
    }

    /** Connects the ticked, known devices that are neither connected nor connecting. */
    fun autoConnect(ctx: Context, dayId: String, gear: List<String>) {
        // The day is already reflected in the gear list; only the missing links are opened.
        for (m in toConnect(gear, ::known, ::stateOf)) connect(ctx, m)
    }

    /** GO devient vert quand tout l'équipement est prêt et, si la tuile téléphone
     *  est affichée, que le téléphone est calé. */
    fun goGreen(allGearReady: Boolean, phoneTileShown: Boolean, phoneCalibrated: Boolean): Boolean =
        allGearReady && (!phoneTileShown || phoneCalibrated)

    /** Tuiles à afficher, dans l'ordre de [TILE_ORDER]. */
    fun tileOrder(gear: List<String>, phoneTile: Boolean): List<String> =
        TILE_ORDER.filter { if (it == PHONE) phoneTile else it in gear }

    /** La puce GPS du téléphone s'affiche quand aucun GPS porté n'est utilisé. */
    fun phoneGpsChip(gear: List<String>, showExt: Boolean): Boolean =
        "racebox" !in gear && "extgps" !in gear && !showExt

    /** Coche ou décoche une case : renvoie (équipement, cases décochées).
     *  Cocher un GPS décoche l'autre ([EXCLUSIVE]). */
    fun toggleGear(gear: List<String>, id: String): Pair<List<String>, List<String>> =
        if (id in gear) (gear - id) to listOf(id)
        else {
            // Only the partner named in EXCLUSIVE is removed, and only if it is ticked. Example:
            // ticking racebox on [extgps, hr] gives ([hr, racebox], [extgps]). Unticking returns
            // the id itself as the unticked list, so callers can pass it to release.
            val off = EXCLUSIVE[id]?.takeIf { it in gear }?.let { listOf(it) } ?: emptyList()
            (gear - off.toSet() + id) to off
        }

    /** Déconnecte un appareil retiré de l'équipement. Pendant un enregistrement,
     *  rien n'est coupé. */
    fun release(id: String) {
        // While the RaceBox recorder, the phone GPS or the phone camera is running, nothing is
        // disconnected and nothing is logged.
        if (recording) return
        when (id) {
            "extgps" -> if (ExtGps.active) ExtGps.stop() else return
            "hr" -> if (HeartRate.state.value.isNotEmpty()) HeartRate.disconnect() else return
            "obd" -> if (Obd.state.value.isNotEmpty()) Obd.disconnect() else return
            "racebox" -> if (RaceBoxBle.state.value.isNotEmpty()
                && RaceBoxBle.download.value != "running") RaceBoxBle.disconnect() else return
            else -> return
        }
        RunLog.i("depart", "Retiré de l'équipement : $id déconnecté")
    }

    /** Durée écoulée en (minutes, secondes). */
    fun elapsed(ms: Long): Pair<Long, Long> {
        // Negative durations are clamped to zero. Example: 125 900 ms gives 125 s, so (2, 5).
        val s = (ms / 1000L).coerceAtLeast(0L)
        return (s / 60L) to (s % 60L)
    }

    // ── Caméra du téléphone ─────────────────────────────────────────────

    /** Choix d'objectif : renvoie (équipement, objectif retenu). Reprendre l'objectif
     *  déjà choisi retire la caméra ; un autre objectif coche la caméra et devient le choix. */
    fun pickCam(gear: List<String>, lens: String, cur: String): Pair<List<String>, String> =
        if ("phonecam" in gear && cur == lens) (gear - "phonecam") to cur
        else ((if ("phonecam" in gear) gear else gear + "phonecam")) to lens

    // ── Départ / fin de session ─────────────────────────────────────────

    /** Lance la session avec l'équipement coché. */
    fun go(ctx: Context, dayId: String, gear: List<String>) {
        // A blocked start returns silently, with no message and no log entry.
        if (Expiry.startBlocked()) return
        // Refus tant que la session précédente est encore en cours de rangement.
        if (RbRecorder.state.value == "fetching") {
            RunLog.w("depart", "Départ refusé : session précédente pas encore rangée")
            // The early return leaves startedAt, goproInGear and the volume-key handler exactly as
            // they were.
            Toast.makeText(ctx, ctx.getString(R.string.st_busy_saving), Toast.LENGTH_LONG).show()
            return
        }
        val rb = rbReady(gear)
        goproInGear = "gopro" in gear
        // An empty dayId marks a quick session with no planned day.
        RaceBoxImport.quick.value = dayId.isEmpty()
        // The phone recorder uses the external GPS only if it is ticked and has a saved address.
        PhoneGps.useExt = "extgps" in gear && ExtGps.address.isNotBlank()
        // With no ready RaceBox and no location permission, no position recording starts, although
        // the cameras can still start.
        if (rb) RbRecorder.start(ctx, dayId)
        else if (PhoneGps.granted(ctx)) PhoneGps.start(ctx, dayId)
        // Sans le mode automatique, la GoPro est déclenchée ici.
        if ("gopro" in gear && !Prefs.goproAuto) GoProBle.shutter(true)
        // The phone camera starts whether or not a position recorder started.
        if ("phonecam" in gear) PhoneCam.start(ctx)
        // Set after the recorders are started; a non-zero value marks a session that has begun.
        startedAt.longValue = System.currentTimeMillis()
        // Les touches de volume arrêtent la session.
        val app = ctx.applicationContext
        // The gear list is captured as it was at the start, so stop releases the same devices even
        // if the ticks change later.
        VolumeKeys.stop = { stop(app, gear) }
        val src = when {
            rb -> "RaceBox"
            PhoneGps.useExt == true -> "GPS Bluetooth"
            else -> "téléphone"
        }
        // The log names the position source chosen above together with the full gear list.
        RunLog.i("depart", "Départ de session : $src, équipement ${gear.joinToString()}")
    }

    /** RaceBox cochée et connectée. */
    fun rbReady(gear: List<String>): Boolean =
        "racebox" in gear && RaceBoxBle.state.value == "connected"

    /** Fin de session. */
    fun stop(ctx: Context, gear: List<String>) {
        // Temps au tour lus avant de couper l'enregistrement.
        val laps = RbDash.lapTimes()
        // The voice note ends before the recorders, while the session is still running.
        VoiceNote.stop()
        // Each stop is guarded by its current state, so calling stop twice, or with nothing
        // running, does nothing to idle recorders.
        if (RbRecorder.state.value == "on") RbRecorder.stop(ctx)
        if (PhoneGps.state.value == "on") PhoneGps.stop(ctx)
        // Mirrors go: the shutter is driven here only when GoPro auto mode is off.
        if ("gopro" in gear && !Prefs.goproAuto) GoProBle.shutter(false)
        if (PhoneCam.state.value.isNotEmpty()) PhoneCam.stop(ctx)
        RunLog.i("depart", "Fin de session demandée depuis l'écran de départ")
        // Both follow-ups run only after every recorder has been stopped; GommeSays receives the
        // lap times read before that.
        CabinHeat.checkAfterSession(ctx)
        GommeSays.sessionEnded(ctx, laps)
    }

    // ── Avertissements ──────────────────────────────────────────────────
    //  - rb_nofix : RaceBox sans position ;
    //  - rb_batt  : batterie RaceBox < 30 % hors charge ;
    //  - gp_batt  : batterie GoPro < 30 % hors charge ;
    //  - gp_card  : moins de 20 min d'enregistrement restantes sur la carte GoPro.
    // Une valeur inconnue (null) n'affiche rien.

    fun warnings(gear: List<String>, rbBattery: Int?, gpBattery: Int?, gpRemainingS: Long?, rbGpsOk: Boolean? = null, rbPlugged: Boolean = false, gpPlugged: Boolean = false): List<String> {
        // Warnings are added in a fixed order, and the list stays empty when no condition holds.
        val w = mutableListOf<String>()
        // Only an explicit false adds rb_nofix; null, meaning not connected, adds nothing.
        if ("racebox" in gear && rbGpsOk == false) w += "rb_nofix"
        // The limit is strict: 29 % unplugged warns, while 30 %, or any level while charging, does
        // not.
        if ("racebox" in gear && rbBattery != null && rbBattery < 30 && !rbPlugged) w += "rb_batt"
        if ("gopro" in gear && gpBattery != null && gpBattery < 30 && !gpPlugged) w += "gp_batt"
        // Example: 1 199 s left is below the 1 200 s limit and adds gp_card; 1 200 s adds nothing.
        if ("gopro" in gear && gpRemainingS != null && gpRemainingS < CARD_LOW_S) w += "gp_card"
        return w
    }

    /** Seuil de temps restant sur la carte GoPro, en secondes. */
    private const val CARD_LOW_S = 1_200L

    /** Avertissements calculés à partir de l'état en direct ; un appareil non connecté ne compte pas. */
    fun warningsNow(gear: List<String>): List<String> {
        // Live values count only while their device reports connected; otherwise null is passed,
        // and that warning is suppressed.
        val rb = RaceBoxBle.live.value
        val rbBat = rb?.takeIf { RaceBoxBle.state.value == "connected" }?.battery
        val gp = GoProBle.status.value
        val gpBat = gp.takeIf { GoProBle.state.value == "connected" }?.battery
        val gpRem = gp.takeIf { GoProBle.state.value == "connected" }?.remainingS
        // rbGpsOk is false while a download is running, so a connected RaceBox shows rb_nofix
        // during a download.
        val fail = if (RaceBoxBle.state.value == "connected") rbGpsOk() else null
        val live = RaceBoxBle.live.value
        // With no live RaceBox data, charging defaults to false; for the GoPro, only an explicit
        // usb true counts as plugged.
        return warnings(gear, rbBat, gpBat, gpRem, fail, live?.charging ?: false, gp?.usb == true)
    }

    /** Position RaceBox valide, hors téléchargement en cours. */
    fun rbGpsOk(): Boolean =
        (RaceBoxBle.live.value?.positionOk == true) && RaceBoxBle.download.value != "running"

    /** Nombre de satellites RaceBox, 0 sans donnée. */
    fun rbSats(): Int = RaceBoxBle.live.value?.sats ?: 0

    /** Fix du GPS externe : trame GGA avec une qualité de fix et au moins 4 satellites. */
    fun extGpsOk(): Boolean = ExtSky.gga.value.let { it != null && it.quality > 0 && it.sats >= 4 }

    /** Fix du GPS correspondant à la case. */
    fun gpsOkFor(id: String): Boolean = if (id == "extgps") extGpsOk() else rbGpsOk()

    /** Recalage possible : RaceBox prête et connectée, hors enregistrement. */
    fun canRecalibrate(id: String, lvl: Int, connected: Boolean, kept: Boolean, recording: Boolean): Boolean =
        id == "racebox" && lvl == 2 && connected && !recording

    /** Progression du calibrage entre 0 et 1 ; 0 si le total n'est pas positif. */
    fun calibProgress(done: Number, total: Number): Float =
        if (total.toDouble() <= 0.0) 0f else (done.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)

    /** Niveau d'une case à partir de l'état en direct. */
    fun levelNow(id: String): Int =
        level(id, connected(id), RbRecorder.calibratedToday, gpsOkFor(id))

    /** Nombre de satellites du GPS externe, 0 sans trame. */
    fun extSats(): Int = ExtSky.gga.value?.sats ?: 0

    /** Le choix de la voiture est demandé s'il y a plusieurs voitures et qu'aucune
     *  journée du jour n'en a déjà une. */
    fun needsCarChoice(today: String, days: List<TrackDay>, cars: Int): Boolean =
        cars > 1 && days.none { it.date == today && it.carId.isNotBlank() }
}

/** The six gear boxes, in the order of [SessionStart.ALL], with their pictogram. */
enum class Gear(val id: String, val emoji: String) {
    RACEBOX("racebox", "📡"),
    EXTGPS("extgps", "🛰️"),
    GOPRO("gopro", "🎥"),
    OBD("obd", "🔌"),
    HR("hr", "❤️"),
    PHONECAM("phonecam", "📱"),
}

// Maps a gear id to its display string; unknown ids fall back to the heart-rate label.
@Composable
fun gearName(id: String) = stringResource(when (id) {
    "racebox" -> R.string.st_racebox
    "extgps" -> R.string.l330_extgps
    "obd" -> R.string.st_obd
    "gopro" -> R.string.st_gopro
    "phonecam" -> R.string.st_phonecam
    else -> R.string.st_hr
})

// Car picker, gear chips and their grouping in the session start dialog.
// Declared elsewhere (gearName above, the chips in SessionStartKt.kt):
//   @Composable fun gearName(id: String): String
//   @Composable fun GpsChips(showExtState: MutableState<Boolean>, gearState: MutableState<List<String>>, dayId: String)
//   @Composable fun CameraChips(gearState: MutableState<List<String>>, dayId: String, camLensState: MutableState<String>, showExtState: MutableState<Boolean>)
@Composable
internal fun ColumnScope.CarSection(qCar: MutableState<String>) {
    CardTitle(stringResource(R.string.st_car_title))
    HintText(stringResource(R.string.st_car_hint))
    // A blank car name falls back to the unnamed label, so no chip is left without text.
    val opts = Repo.data.cars.map { it.id to it.name.ifBlank { stringResource(R.string.car_unnamed) } }
    // The pick is also stored in SessionStart.quickCar, not only in this state.
    ChoiceRow(opts, qCar.value, { id -> qCar.value = id; SessionStart.quickCar = id })
}

fun closeFraming(framing: MutableState<Boolean>) {
    framing.value = false
}

fun knownGear(id: String): Boolean = SessionStart.known(id)

fun gearState(id: String): String = SessionStart.stateOf(id)

// Appui long : bascule le mode de choix des capteurs et le journalise.
fun toggleChoosingLogged(choosing: MutableState<Boolean>) {
    choosing.value = !choosing.value
    RunLog.i("depart", "Choix des capteurs (appui long)")
}

fun connectMissing(missing: List<String>, ctx: Context) {
    // An empty list connects nothing and writes no log line.
    if (missing.isNotEmpty()) {
        missing.forEach { SessionStart.connect(ctx, it) }
        RunLog.i("depart", "Tout connecter : " + missing.joinToString())
    }
}

fun toggleChoosing(choosing: MutableState<Boolean>) {
    choosing.value = !choosing.value
}

@Composable
fun RowScope.GearEditLabel(choosing: MutableState<Boolean>) {
    // While choosing, the button offers to finish instead of to edit.
    Text(stringResource(if (choosing.value) R.string.st_gear_done else R.string.st_gear_edit))
}

@Composable
private fun FlowRowScope.GearChips(
    showExt: MutableState<Boolean>,
    gear: MutableState<List<String>>,
    dayId: String,
    camLens: MutableState<String>,
) {
    group(Color(0xFF2E7DD7)) { GpsChips(showExt, gear, dayId) }
    group(Color(0xFF9C5BD6)) { CameraChips(gear, dayId, camLens, showExt) }
    // The obd and hr chips sit outside both bordered groups.
    gearChip(gear, showExt, dayId, "obd")
    gearChip(gear, showExt, dayId, "hr")
}

/** Une case entourée (couleur) regroupant des puces. */
@Composable
private fun group(color: Color, content: @Composable () -> Unit) {
    FlowRow(
        modifier = Modifier.border(2.dp, color, RoundedCornerShape(14.dp)).padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
internal fun gearChip(gear: MutableState<List<String>>, showExt: MutableState<Boolean>, dayId: String, id: String) {
    // On click, racebox and extgps are marked manual before the toggle, and picking either closes
    // the external picker afterwards. Ids returned by the toggle are released. When dayId resolves
    // to a day, the new list is saved to it in SessionStart.ALL order, which drops ids not in ALL.
    // Otherwise it is saved as quick gear.
    FilterChip(selected = id in gear.value,
        onClick = {
            if (id == "racebox" || id == "extgps") SessionStart.markManual()
            val (ng, rel) = SessionStart.toggleGear(gear.value, id)
            gear.value = ng
            rel.forEach { SessionStart.release(it) }
            if (id == "racebox" || id == "extgps") showExt.value = false
            val d = Repo.day(dayId)
            if (d != null) Repo.saveDay(d.copy(gear = SessionStart.ALL.filter { it in gear.value }))
            else SessionStart.saveQuickGear(gear.value)
        },
        label = { Text(gearName(id)) })
}

fun connectAnotherGoPro(ctx: Context) {
    GoProKnown.connectSmart(ctx, true)
    RunLog.i("gopro", "Choix d'une autre GoPro pour la session")
}

// Start/stop button content: the main label and a volume-key hint, both chosen by the recording state.
@Composable
internal fun RowScope.StartStopContent(rec: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(if (rec) R.string.st_stop else R.string.st_go),
            color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold
        )
        // Centred with a 14sp line height so a wrapped hint stays compact beneath the label.
        Text(
            stringResource(if (rec) R.string.vol_hint_stop else R.string.vol_hint_go),
            color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp
        )
    }
}

/**
 * Maps a warning code to its message resource; any code not listed, including an empty string,
 * falls back to the card warning, so a message is always shown.
 */
fun warningText(w: String): Int = when (w) {
    "gp_card"   -> R.string.st_warn_gp_card
    "gp_batt"   -> R.string.st_warn_gp_batt
    "rb_nofix"  -> R.string.st_warn_nofix
    "rb_batt"   -> R.string.st_warn_rb_batt
    else        -> R.string.st_warn_gp_card
}

// Tuile de calibrage du téléphone : un tap cale s'il ne l'est pas encore,
// un appui long recale à tout moment.
@Composable
internal fun PhoneTile(extGps: Boolean) {
    val ctx: Context = LocalContext.current
    val ok = AccCalib.calibratedToday
    // While busy, both tap and long press are disabled and the progress bar is drawn. Otherwise -1
    // hides the bar.
    val busy = AccCalib.busy.value
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (ok) 100.dp else 88.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(if (ok) 0xFF1E7A46 else 0xFFB7791F))
            .calibBar(if (busy) AccCalib.progress.floatValue else -1f)
            .combinedClickable(
                enabled = !busy,
                onClick = { if (!ok) AccCalib.calibrateNow(ctx) },
                onLongClick = {
                    AccCalib.calibrateNow(ctx)   // (re)caler maintenant, à la demande
                    RunLog.i("gps", "Calibrage du téléphone lancé (appui long sur la tuile)")
                })
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (ok) "✅" else "⚠️", fontSize = 40.sp)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                stringResource(if (extGps) R.string.l386_phone_acc else R.string.l386_phone_both),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            // Branch order matters: a running measurement always shows the measuring text first.
            val hint = when {
                busy -> stringResource(R.string.acc_measuring)
                // A failed last measurement outranks "ok", so the shaky hint shows even when
                // calibrated today. A null result does not count as a failure.
                AccCalib.lastOk.value == false -> stringResource(R.string.acc_shaky)
                ok -> stringResource(R.string.st_phone_ok, Prefs.str("acc_calib_at"))
                else -> stringResource(R.string.st_phone_todo)
            }
            Text(
                hint,
                color = Color.White, fontSize = 15.sp,
            )
            // Shown only when calibrated and idle, because a tap then does nothing and only a long
            // press recalibrates.
            if (ok && !busy) {
                Text(stringResource(R.string.l345_recal),
                    color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
    }
    if (!ok) HintText(stringResource(R.string.st_phone_anyway))
}

// Barre de progression en bas du contenu ; p < 0 : pas de barre.
internal fun Modifier.calibBar(p: Float): Modifier =
    if (p < 0f) this
    else drawWithContent {
        drawContent()
        // Drawn after the content so the bar sits on top of it, a 7 dp strip along the bottom
        // edge. With p = 0.4 on a 300 px wide tile, the white part fills 120 px.
        val h = 7.dp.toPx()
        drawRect(Color.Black.copy(alpha = 0.25f), Offset(0f, size.height - h), Size(size.width, h))
        // Clamping keeps the white fill inside the tile even if progress goes past 1.
        drawRect(Color.White, Offset(0f, size.height - h),
            Size(size.width * p.coerceIn(0f, 1f), h))
    }
