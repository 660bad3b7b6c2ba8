package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Enregistrement RaceBox : le CSV de la session part vers RaceBoxImport.
object RbRecorder {
    val state = mutableStateOf("") // "" | "on" | "short" | "nogps" | "fetching"
    val points = mutableIntStateOf(0) // points reçus

    private val buf = ArrayList<RbProto.Sample>() // mesures reçues en direct
    var dayId: String = ""
        private set
    private var startedAt = 0L
    private var auto: AutoStop? = null // arrêt auto au parking, comme le GPS du téléphone

    init {
        // Chaque mesure BLE passe par le calibrage, le détecteur de déplacement et l'enregistrement.
        RaceBoxBle.listeners.add { s: RbProto.Sample ->
            val now = System.currentTimeMillis()
            // Calibrage en cours : on recueille 125 mesures de G, capteur nu
            calibBuf?.let { b -> synchronized(b) { if (b.size < 125) b.add(doubleArrayOf(s.gX, s.gY, s.gZ, s.speedMs)) } }
            // Détecteur de déplacement du boîtier
            if (drift.feed(s, now)) {
                driftAlert.value = true
                RunLog.i("rbble", "RaceBox peut-être déplacée (inclinaison changée à 2 arrêts)")
                HomeWidgets.updateAll(PitBoxApp.instance)
            }
            // Calibration and drift run before this gate, so they also see samples taken outside a
            // recording or without a time.
            if (state.value != "on" || s.utcMs == null) return@add
            // sauvegarde au fil des mesures
            RbBackup.onSample()
            synchronized(buf) { buf.add(s) }
            points.intValue++
            // arrêt auto au parking : même moteur (AutoStop) que le GPS du téléphone
            if (Prefs.gpsAutoStop && s.positionOk) {
                val idle = auto?.feed(
                    PhoneGpsCsv.Point(
                        s.utcMs!!, s.lat, s.lon, s.speedMs, s.headingDeg))
                if (idle == true) {
                    RunLog.i("rbble", "Enregistrement RaceBox arrêté tout seul : voiture immobile")
                    // stop runs in a coroutine instead of being called directly from this BLE
                    // listener.
                    PitBoxApp.scope.launch { stop(PitBoxApp.instance) }
                }
            }
        }
    }

    // branche le tableau de bord RaceBox
    fun attach() = RbDash.attach()

    // calibrage fait aujourd'hui
    val calibratedToday get() = RbCalib.today() != null

    val calibBusy = mutableStateOf(false)
    // avance du calibrage 0→1 (fraction des mesures G recueillies)
    val calibProgress = androidx.compose.runtime.mutableFloatStateOf(0f)
    val calibResult = mutableStateOf<RbCalib.Result?>(null)

    private var calibBuf: ArrayList<DoubleArray>? = null // x, y, z, vitesse pendant un calibrage, sinon null

    // Le capteur a-t-il bougé depuis le dernier calibrage ?
    val driftAlert = mutableStateOf(false)
    private val drift = RbDrift { RbCalib.today()?.first }

    // Recueille 125 mesures de G capteur nu à l'arrêt (12 s au plus). Si la voiture bouge
    // pendant, on ne fige pas une matrice fausse.
    fun calibrate() {
        // A second call while a calibration is running does nothing.
        if (RaceBoxBle.state.value != "connected" || calibBusy.value) return
        calibBusy.value = true
        calibResult.value = null
        calibProgress.floatValue = 0f
        val buf = ArrayList<DoubleArray>()
        calibBuf = buf
        PitBoxApp.scope.launch {
            var waited = 0
            // The loop ends at 125 samples or after 12 s, so fewer than 125 samples may be
            // measured.
            while (synchronized(buf) { buf.size } < 125 && waited < 12000) {
                delay(100)
                waited += 100
                calibProgress.floatValue = SessionStart.calibProgress(synchronized(buf) { buf.size }, 125)
            }
            // Setting calibBuf to null stops the listener from adding samples before the snapshot
            // is taken.
            calibBuf = null
            val snap = synchronized(buf) { buf.toList() }
            // One sample above 0.5 m/s is enough to reject the whole calibration.
            val moving = snap.any { it[3] > 0.5 }
            val r = if (moving) null else RbCalib.measure(snap.map { doubleArrayOf(it[0], it[1], it[2]) })
            // Aucune mesure exploitable → repli à plat
            calibResult.value = r ?: RbCalib.Result(doubleArrayOf(0.0, 0.0, 1.0), 1.0, 0.0)
            // Only a still and steady measurement (shake at most 0.03) is saved. The flat fallback
            // is shown but never stored.
            if (r != null && r.shake <= 0.03) {
                val day = LocalDate.now().toString()
                Prefs.setRbCalib(day, RbCalib.vec(r.g, System.currentTimeMillis()))
                Prefs.putStr("rbcal_kept", "")
                drift.reset()
                driftAlert.value = false
                RunLog.i("rbble", "RaceBox calibrée (inclinaison ${r.tiltDeg.toInt()}°)")
                HomeWidgets.updateAll(PitBoxApp.instance)
            } else RunLog.w("rbble", "Calibrage RaceBox refusé : la voiture bougeait")
            calibBusy.value = false
            calibProgress.floatValue = 0f
        }
    }

    // l'utilisateur ignore l'alerte de déplacement
    fun ignoreDrift() {
        drift.ignored = true
        driftAlert.value = false
        HomeWidgets.updateAll(PitBoxApp.instance)
    }

    fun start(ctx: Context, day: String) {
        // Starting again while already recording does nothing, so buf and points are not reset in
        // the middle of a session.
        if (RaceBoxBle.state.value != "connected" || state.value == "on") return
        if (Expiry.startBlocked()) return // pas de nouvel enregistrement
        // pas de blocage sans calibrage : trace GPS gardée, G non redressés
        if (!calibratedToday) RunLog.i("rbble", "Départ sans calibrage du jour : trace GPS gardée, G non redressés")
        // l'import précédent n'est pas fini
        if (state.value == "fetching") {
            RunLog.w("rbble", "Départ refusé : la session précédente est encore en train d'être enregistrée")
            return
        }
        // Samples from the previous recording are dropped only here, at the next start.
        synchronized(buf) { buf.clear() }
        points.intValue = 0
        dayId = day
        startedAt = System.currentTimeMillis()
        val circuit = Repo.day(day)?.circuitId.orEmpty()
        // A fresh AutoStop is made for each recording, using the idle limit of the day's circuit.
        auto = AutoStop(PhoneGps.idleLimit(circuit))
        state.value = "on"
        // service au premier plan : l'enregistrement continue quand l'app passe en fond
        try {
            ContextCompat.startForegroundService(
                ctx, Intent(ctx, RbRecordService::class.java))
        } catch (e: Exception) {
            RunLog.w("rbble", "Service d'enregistrement impossible : ${e.javaClass.simpleName}")
        }
        RunLog.i("rbble", "Enregistrement RaceBox démarré")
        // sauvegarde au fil des mesures
        RbBackup.begin(ctx)
        // la caméra (si appairée) rejoint l'enregistrement
        GoProBle.withSession(true)
        RbDash.prepare(ctx, day)
    }

    fun stop(ctx: Context) {
        if (state.value != "on") return
        // le service d'arrière-plan s'arrête avec l'enregistrement
        ctx.stopService(Intent(ctx, RbRecordService::class.java))
        // la caméra quitte la session
        GoProBle.withSession(false)
        // phone must be read before any importSamples call, because importSamples uses it and then
        // resets it.
        phone = RbBackup.end(ctx) // positions du téléphone pour combler les trous
        val live = synchronized(buf) { buf.toList() }
        val timed = live.filter { it.positionOk } // seules les mesures avec position servent
        // trop peu de mesures : arrêt au parking ou essai, pas un run
        if (timed.size + phone.size * 25 < 750 || timed.isEmpty()) {
            state.value = "short"
            val elapsed = (System.currentTimeMillis() - startedAt) / 1000
            // RaceBox vivante mais sans position → session gardée sans trace
            val noGps = noGps(live.size, timed.size, elapsed)
            RunLog.i("rbble", "Enregistrement RaceBox trop court : ${timed.size} mesures avec position GPS" +
                " sur ${live.size} reçues en $elapsed s, ${phone.size} position(s) du téléphone" +
                if (noGps) " (GPS de la RaceBox pas accroché)" else "")
            if (noGps) keepWithoutGps(ctx, elapsed)
            return
        }
        state.value = "fetching"
        // waitLeft counts down from this time. While it is 0, waitLeft returns 0.
        fetchingSince = System.currentTimeMillis()
        val fromStamp = timed.first().utcMs!!
        val toStamp = timed.last().utcMs!!
        // The done flag makes sure import runs only once, whether the download callback, the
        // timeout or an immediate branch gets there first.
        var done = false
        // mémoire relue : on prend la session qui recouvre la fenêtre, sinon le direct
        RaceBoxBle.onDownloadDone = { sessions ->
            if (!done) {
                done = true
                RaceBoxBle.onDownloadDone = null
                // The memory session is kept only if it covers at least half the window and still
                // holds 750 samples after trimming. Otherwise the live samples are imported.
                val memory = sessions?.let { s -> pick(s, fromStamp, toStamp)?.let { trim(it, fromStamp, toStamp) }?.takeIf { it.size >= 750 } }
                importSamples(ctx, memory ?: timed, memory != null)
            }
        }
        when {
            // la RaceBox est déjà déconnectée
            RaceBoxBle.state.value != "connected" -> {
                done = true
                RaceBoxBle.onDownloadDone = null
                RunLog.i("rbble", "RaceBox absente à l'arrêt : session gardée depuis le direct")
                importSamples(ctx, timed, false)
            }
            // la RaceBox n'enregistre pas dans sa mémoire
            RaceBoxBle.rec.value?.recording != true -> {
                done = true
                RaceBoxBle.onDownloadDone = null
                RunLog.i("rbble", "Session gardée depuis le direct (la RaceBox n'enregistre pas en même temps)")
                importSamples(ctx, timed, false)
            }
            // MEM_MAX is 40 000. If the memory is empty or holds more than that, it is not
            // downloaded.
            !memWorth(RaceBoxBle.rec.value?.stored ?: 0L) -> {
                done = true
                RaceBoxBle.onDownloadDone = null
                RunLog.i("rbble", "Mémoire RaceBox trop remplie (${RaceBoxBle.rec.value?.stored ?: 0L} mesures) : session gardée depuis le direct, sans relire la mémoire")
                importSamples(ctx, timed, false)
            }
            else -> {
                RaceBoxBle.startDownload()
                // plafond : téléchargement bloqué → la session part depuis le direct
                PitBoxApp.scope.launch {
                    kotlinx.coroutines.delay(FETCH_MAX_MS)
                    if (!done) {
                        done = true
                        RaceBoxBle.onDownloadDone = null
                        RunLog.w("rbble", "Mémoire RaceBox trop lente : session gardée depuis le direct")
                        importSamples(ctx, timed, false)
                    }
                }
            }
        }
    }

    // relire la mémoire seulement si elle contient des mesures, MEM_MAX au plus
    fun memWorth(stored: Long): Boolean = stored in 1..MEM_MAX

    // secondes d'attente restantes pendant la relecture de la mémoire (0 hors relecture)
    fun waitLeft(now: Long): Long {
        if (state.value != "fetching" || fetchingSince == 0L) return 0L
        val left = FETCH_MAX_MS - (now - fetchingSince)
        // Adding 1 rounds the seconds up, so 59 500 ms left shows as 60. The result never goes
        // past 90.
        return (left / 1000 + 1).coerceIn(0, FETCH_MAX_MS / 1000)
    }

    // garde les mesures dans la fenêtre, à 30 s près (sans heure = 0)
    fun trim(s: List<RbProto.Sample>, from: Long, to: Long): List<RbProto.Sample> {
        val fromMargin = from - 30_000L
        val toMargin = to + 30_000L
        return s.filter { (it.utcMs ?: 0L) in fromMargin..toMargin }
    }

    // la session de la mémoire qui recouvre le plus la fenêtre, au moins la moitié, sinon null
    fun pick(sessions: List<List<RbProto.Sample>>, from: Long, to: Long): List<RbProto.Sample>? = sessions
        .map { run -> Pair(run, minOf(to, run.last().utcMs!!) - maxOf(from, run.first().utcMs!!)) }
        .filter { it.second >= (to - from) / 2 }
        .maxByOrNull { it.second }?.first

    // RaceBox reçue pendant au moins 15 s, mais position GPS sur moins d'un quart des mesures
    fun noGps(received: Int, withPos: Int, secs: Long): Boolean =
        secs >= 15L && received > 0 && withPos < received / 4

    // garde une session sans mesures quand le GPS de la RaceBox n'a pas accroché
    private fun keepWithoutGps(ctx: Context, secs: Long) {
        try {
            val today = LocalDate.now().toString()
            val day = Repo.day(dayId) ?: Repo.data.days.firstOrNull { it.date == today } ?: run {
                val fresh = TrackDay(
                    track = AppLocale.wrap(ctx).getString(R.string.run_default),
                    kind = "run", carId = Repo.lastCarId(), date = today)
                Repo.saveDay(fresh)
                RunLog.i("racebox", "Journée créée : $today, run (session sans GPS)")
                fresh
            }
            val sid = newSession(day.id)
            // If the new session cannot be found, nothing more is done and state stays "short".
            val s = Repo.data.sessions.firstOrNull { it.id == sid } ?: return
            val note = AppLocale.wrap(ctx).getString(R.string.rbr_nogps_note)
            // pas de CSV : la session existe sans trace
            val updated = s.copy(notes = note, durationMs = secs * 1000, source = "racebox",
                startedAt = startedAt)
            Repo.saveSession(updated)
            runCatching { PhoneCam.attach(updated) }
            runCatching { GoProMedia.autoFetch(ctx, updated.id) }
            runCatching { Repo.renumberSessions(day.id) }
            if (RaceBoxImport.quick.value) SearchNav.go.value = Search.Hit(day.id, updated.id, null, "", "")
            // The quick flag applies to one session only and is cleared whether it was used or
            // not.
            RaceBoxImport.quick.value = false
            state.value = "nogps"
            RunLog.i("rbble", "Session ${updated.number} gardée sans mesures (pas de GPS), journée ${day.track}")
        } catch (e: Throwable) {
            RunLog.w("rbble", "Session sans GPS impossible à créer : ${e.javaClass.simpleName}")
        }
    }

    private var phone: List<RbGap.P> = emptyList()
    @Volatile
    var fetchingSince = 0L

    // sans réponse au bout de ce temps, la session part depuis le direct
    const val FETCH_MAX_MS = 90_000L

    // au-delà, la mémoire n'est pas relue
    const val MEM_MAX = 10_000L * 4

    internal fun importSamples(ctx: Context, s0: List<RbProto.Sample>, fromMemory: Boolean) {
        // marque les mesures comme vues par l'import auto
        RbAutoFetch.markSeen(s0)
        // redressement par le calibrage du jour, puis trous comblés par le GPS du téléphone
        val fresh = RbCalib.today()?.first
        val check = RbCalib.level(s0, fresh)
        val filled = RbGap.fill(check, phone)
        // This is emptied so the next session cannot reuse this session's phone positions.
        phone = emptyList()
        if (filled.gaps > 0)
            RunLog.i("rbble", "Trous de la RaceBox comblés par le GPS du téléphone : ${filled.gaps} trou(s), ${filled.filledMs / 1000} s")
        val s = filled.samples
        // The file name uses the first sample's time, so s must not be empty.
        val f = File(ctx.cacheDir, "racebox-rec-${s.first().utcMs}.csv")
        f.writeText(RbProto.csv(s))
        RunLog.i("rbble", "Session RaceBox prête (${s.size} points, ${if (fromMemory) "mémoire de la Mini S" else "reçus en direct"})")
        // Only "fetching" goes back to idle. Any other state is left as it is.
        if (state.value == "fetching") state.value = ""
        RaceBoxImport.start(Uri.fromFile(f), dayId)
    }
}
