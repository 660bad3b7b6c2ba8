package com.example.pitbox

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Imports a RaceBox / Alfano export into the matching day, as one new
 * recorded session.
 */
object RaceBoxImport {
    /** An import waiting to be committed: the file and the day it is meant for. */
    val pending = mutableStateOf<Pair<Uri, String>?>(null)

    /** Day to offer a file pick for, set upon returning from the RaceBox site. */
    val autoPick = mutableStateOf<String?>(null)
    @Volatile private var awaySite: String? = null

    fun start(uri: Uri, dayId: String = "") { pending.value = uri to dayId; RunLog.i("racebox", "Import demandé") }

    fun readText(ctx: Context, uri: Uri): String =
        ctx.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
            ?: error("cannot open")

    /** The local calendar day a RaceBox file belongs to. */
    fun localDate(f: RaceBoxFile): String =
        f.startUtc?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString()
            ?: LocalDate.now().toString()

    /** Where to file the import: the day [forcedDay] if it exists, otherwise
     *  one picked among the days of the file's date. */
    fun targetDay(f: RaceBoxFile, forcedDay: String, circuitId: String? = null): TrackDay? =
        Repo.day(forcedDay) ?: pickDay(Repo.data.days, localDate(f), circuitId)

    /** The day of [date] an import belongs to. Without a [circuitId], the first
     *  day of that date. */
    fun pickDay(days: List<TrackDay>, date: String, circuitId: String?): TrackDay? {
        val onDate = days.filter { it.date == date }
        // Without a circuit, any day of the date matches, run days included. With one, days of
        // another circuit and run days never match, and a null result makes commit create a day.
        if (circuitId.isNullOrEmpty()) return onDate.firstOrNull()
        // A day already on that circuit first.
        onDate.firstOrNull { it.circuitId == circuitId }?.let { return it }
        // Otherwise a day without circuit, run days excepted.
        return onDate.firstOrNull { it.circuitId.isEmpty() && it.kind != "run" }
    }

    val quick = mutableStateOf(false)

    const val SITE = "https://www.racebox.pro/webapp/sessions"

    /** Opens the RaceBox web app and remembers the day to offer an import for
     *  once the user comes back. */
    fun openSite(ctx: Context, dayId: String) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            // It is set only after the browser opened, so no pick is offered when none could.
            awaySite = dayId
            RunLog.i("racebox", "Site RaceBox ouvert")
        } catch (e: ActivityNotFoundException) {
            RunLog.w("racebox", "Aucun navigateur pour ouvrir le site RaceBox")
        }
    }

    /** Back from the RaceBox site: offer the remembered day for a file pick. */
    fun onAppResume() {
        val d = awaySite ?: return
        // The remembered day is cleared before it is offered, so one visit to the site gives one
        // pick.
        awaySite = null
        autoPick.value = d
    }

    /** A RaceBox session already imported with the same start, within two seconds. */
    fun existing(f: RaceBoxFile): TrackSession? {
        // A file without a start time never matches an existing session.
        val start = f.startUtc?.toEpochMilli() ?: return null
        return Repo.data.sessions.firstOrNull {
            // The gap must be strictly under 2000 ms: 1999 ms apart matches, 2000 ms does not.
            it.source == "racebox" && abs(it.startedAt - start) < 2000
        }
    }

    /** Meters and milliseconds actually rolled, by summing every step over
     *  10 km/h with its real width. */
    fun moving(t: Telemetry): Pair<Double, Long> {
        var m = 0.0
        var ms = 0L
        // Each step counts by the speed at its later sample, so the first sample never counts on
        // its own. For example, with speeds 20, 5 and 30 km/h at 0, 100 and 200 ms, only the last
        // step counts: 100 ms. A trace of fewer than two points gives 0 m and 0 ms.
        for (i in 1 until t.size) {
            if (t.kmh[i] > 10f) {
                m += RaceBox.meters(t.lat[i - 1], t.lon[i - 1], t.lat[i], t.lon[i])
                ms += t.t[i] - t.t[i - 1]
            }
        }
        return m to ms
    }

    fun commit(
        ctx: Context, text: String, f: RaceBoxFile,
        forcedDay: String, carId: String, picked: Circuit?, asRun: Boolean? = null,
    ): String {
        val zone = ZoneId.systemDefault()
        val local = f.startUtc?.atZone(zone)
        val date = localDate(f)
        val startTime = local?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: ""

        // Without a circuit from the caller, the known circuit nearest to the trace.
        val found = picked ?: RaceBox.nearestCircuit(ctx, f.data.lat[0], f.data.lon[0])
        // The caller may force run mode; otherwise it is detected.
        val isRun = asRun ?: isRun(f, targetDay(f, forcedDay, found?.id), found)
        val circuit = if (isRun) null else found

        var day = targetDay(f, forcedDay, circuit?.id) ?: run {
            // Without a car from the caller, the last used car is taken.
            val pickedCar = carId.ifEmpty { Repo.lastCarId() }
            val dayTrack = if (isRun) ctx.getString(R.string.run_default) else circuit?.name ?: f.trackName
            val created = TrackDay(carId = pickedCar, date = date,
                track = dayTrack, kind = if (isRun) "run" else "",
                circuitId = circuit?.id ?: "", country = circuit?.country ?: "",
                lat = circuit?.lat ?: f.data.lat[0], lon = circuit?.lon ?: f.data.lon[0])
            Repo.saveDay(created)
            val shown = if (isRun) "run" else created.track.ifBlank { "circuit inconnu" }
            RunLog.i("racebox", "Journée créée : $date, $shown")
            created
        }
        // Whether a chosen day is still empty is judged before a run fills its track.
        val adopts = forcedDay.isNotEmpty() && adapts(day, Repo.sessionsOf(day.id).size, f)
        // A day without circuit receiving a run becomes a run day.
        if (isRun && day.kind != "run" && day.circuitId.isEmpty()) {
            day = day.copy(track = day.track.ifBlank { ctx.getString(R.string.run_default) },
                kind = "run", lat = day.lat ?: f.data.lat[0], lon = day.lon ?: f.data.lon[0])
            Repo.saveDay(day)
        }
        // A chosen day that is still empty adopts the file's date, the given car
        // (else its own) and a position.
        if (adopts) {
            val withCar = carId.ifEmpty { day.carId }
            day = day.copy(carId = withCar, date = date,
                lat = day.lat ?: f.data.lat[0], lon = day.lon ?: f.data.lon[0])
            Repo.saveDay(day)
            RunLog.i("racebox", "Journée vide : date du fichier (" + date + ") et circuit " + (if (isRun) "(run)" else (circuit?.name ?: "inconnu")) + " repris")
        }
        if (isRun) RunPlace.nameDay(ctx, day.id)

        // An unnamed day without circuit takes the detected circuit.
        if (!isRun && day.circuitId.isEmpty() && day.track.isBlank() && circuit != null) {
            day = day.copy(track = circuit.name, circuitId = circuit.id,
                 country = circuit.country,
                lat = circuit.lat, lon = circuit.lon)
            Repo.saveDay(day)
        }

        // The session started last before this file, else the day's last one,
        // hands over its tyre set.
        val incoming = f.startUtc?.toEpochMilli() ?: 0L
        // When the file has no start time, incoming is 0 and every session qualifies, so the day's
        // last one hands over its tyres. Sessions stored with a zero start always count as
        // earlier.
        val replaced = Repo.sessionsOf(day.id)
            .filter { incoming == 0L || it.startedAt == 0L || it.startedAt < incoming }
            .lastOrNull() ?: Repo.sessionsOf(day.id).lastOrNull()
        val (moving, movingMs) = moving(f.data)

        // On a known circuit, its finish line cuts the laps; when that line is
        // the circuit's reference start, the reference finish closes each lap.
        val line = if (isRun) emptyList() else CircuitLine.get(day.circuitId)
        // A separate finish is used only when the circuit's line equals its reference start. Laps
        // then run from that line to the reference finish, and both lines are stored on the
        // session.
        val finish = if (!isRun && line == CircuitCorners.refStart(day.circuitId)) CircuitCorners.refFinish(day.circuitId) else emptyList()
        val runLine = when {
            line.size == 4 && finish.size == 4 ->
                Runs.split(f.data, line, finish).takeIf { it.laps.isNotEmpty() }
            line.size == 4 -> FinishLine.split(f.data, line).takeIf { it.laps.isNotEmpty() }
            else -> null
        }
        runLine?.let { RunLog.i("racebox", "Ligne d'arrivée du circuit appliquée : " + it.laps.size + " tour(s)") }

        // Off circuit, the lines of the day's latest run that still cut runs in
        // this file, otherwise lines detected from the trace (Runs.auto).
        fun held(rows: List<TrackSession>) =
            rows.filter { it.isRun && it.startLine.size == 4 && it.finishLine.size == 4 }.asReversed()
                .firstNotNullOfOrNull { s -> Runs.split(f.data, s.startLine, s.finishLine).takeIf { it.laps.isNotEmpty() }?.let { Triple(s.startLine, s.finishLine, it) } }
        val drawn = if (isRun) {
            held(Repo.sessionsOf(day.id))
                ?: Runs.auto(f.data)?.let { Triple(it.start, it.finish, it.split) }
        } else null
        if (isRun) {
            RunLog.i("runs", "Session hors circuit : " + (drawn?.third?.laps?.size ?: 0) + " run(s)")
        }

        // This number is provisional: renumberSessions runs for the day once the session is saved.
        val session = TrackSession(dayId = day.id, number = Repo.sessionsOf(day.id).size + 1,
            time = startTime, tyreSetId = replaced?.tyreSetId ?: "",
            laps = drawn?.third?.laps ?: runLine?.laps ?: f.laps, durationMs = f.durationMs,
            lapStats = drawn?.third?.stats ?: runLine?.stats ?: f.stats,
            finishLine = drawn?.second ?: if (runLine != null) (if (finish.size == 4) finish else line) else emptyList(),
            source = "racebox", startedAt = incoming, distanceM = Math.round(moving).toDouble(),
            movingMs = movingMs, kind = if (isRun) "run" else "",
            startLine = drawn?.first ?: if (runLine != null && finish.size == 4) line else emptyList())
        // The raw file is kept next to the session.
        val fkey = if (f.phone) session.id + ".phone.csv" else session.id + ".csv"
        // The raw text is written before the session is saved, under a name derived from the
        // session id.
        TelemetryStore.file(ctx, fkey).writeText(text)
        val keptSession = session.copy(telemetry = fkey)
        // Attachments are best effort: a failure does not stop the import.
        val vehicle = runCatching { ObdRec.attach(ctx, keptSession) }.getOrNull()
        Repo.saveSession(vehicle ?: keptSession)
        runCatching { HrTrace.attach(ctx, keptSession) }
        runCatching { GoProMedia.autoFetch(ctx, session.id) }
        // The session is looked up again by id after saving, instead of passing keptSession.
        runCatching { Repo.data.sessions.firstOrNull { s -> s.id == session.id }?.let(PhoneCam::attach) }
        Repo.renumberSessions(day.id)

        val origin = when {
            // Bluetooth is tested before the phone flag, so a Bluetooth device wins even on a
            // phone file.
            f.device.contains("Bluetooth") -> "GPS Bluetooth"
            f.phone -> "GPS du téléphone"
            f.device.startsWith("Alfano") -> "Alfano"
            f.device == "VBO" -> "VBO"
            else -> "RaceBox"
        }
        RunLog.i("racebox", "Session $origin importée : ${f.laps.size} tour(s), ${f.durationMs / 1000} s, ${moving.toInt()} m, journée $date")
        // The weather is only fetched when the file gives a start time.
        fetchWeather(ctx.applicationContext, session.id,
            day.lat ?: f.data.lat[0], day.lon ?: f.data.lon[0], f.startUtc ?: return day.id, f.durationMs)
        return day.id
    }

    /** A day with no session, no track, no circuit and no plan yet can adopt
     *  a dated file. */
    fun adapts(d: TrackDay, sessions: Int, f: RaceBoxFile) =
        sessions == 0 && f.startUtc != null && d.track.isBlank() && d.circuitId.isEmpty() && d.plan.isEmpty()

    /** The screen title depends on the imported origin. */
    fun titleOf(device: String?) = when {
        device == null -> R.string.rb_title
        device.startsWith("Alfano", true) -> R.string.l336_title_alfano
        device == "VBO" -> R.string.l336_title_vbo
        device.contains("Bluetooth") -> R.string.l336_title_ext
        device.startsWith("PitBox") -> R.string.l336_title_phone
        else -> R.string.rb_title
    }

    /** A session is a run on a run day. On a circuit day, near a known circuit
     *  or with laps it is not; otherwise it is one unless its trace looks like
     *  a circuit. */
    fun isRun(f: RaceBoxFile, day: TrackDay?, circuit: Circuit?): Boolean =
        if (day?.kind == "run") true else if (day != null && day.circuitId.isNotEmpty()) false
        else if (circuit != null) false
        else if (f.laps.isNotEmpty()) false
        else !Runs.looksLikeCircuit(f.data)

    /** Fetches the session's weather in the background, retrying every two
     *  minutes up to three more times, then fills the day's weather when it is
     *  still empty and checks the session's pressures. */
    fun fetchWeather(ctx: Context, sessionId: String, lat: Double, lon: Double, begin: Instant, durationMs: Long) {
        // This scope is not tied to any screen, so the job keeps running after commit returns.
        CoroutineScope(Dispatchers.IO).launch {
            var w = Weather.fetchSession(lat, lon, begin, durationMs)
            var retry = 0
            // There are at most four fetches, two minutes apart, so the last one comes about six
            // minutes after the first. The logged attempt number is retry + 1, so the first retry
            // reports the 2nd attempt.
            while (w == null && retry < 3) {
                delay(120_000)
                retry++
                w = Weather.fetchSession(lat, lon, begin, durationMs)
                if (w != null) RunLog.i("meteo", "Météo de session trouvée au " + (retry + 1) + "e essai")
            }
            val wx = w ?: return@launch
            // If the session was deleted while waiting, nothing is saved and the pressure check is
            // skipped.
            val target = Repo.data.sessions.firstOrNull { it.id == sessionId } ?: return@launch
            Repo.saveSession(target.copy(weather = wx))
            val day = Repo.day(target.dayId)
            // The day is filled only when it has neither air temperature nor sky and the weather
            // gives an air temperature. Existing rain and source values are kept.
            if (day != null && day.airTemp == null && day.sky.isEmpty() && wx.airC != null) {
                Repo.saveDay(day.copy(
                    airTemp = wx.airC, sky = skyOf(wx.code),
                    rainMm = day.rainMm ?: wx.rainMm,
                    weatherSource = day.weatherSource.ifEmpty { wx.source }))
                RunLog.i("meteo", "Météo de la journée remplie depuis la session")
            }
            PressureAlert.checkSession(ctx, sessionId)
        }
    }

    fun skyOf(code: Int): String = when {
        code in 61..67 || code in 80..82 || code in 95..99 -> "rain"
        code in 51..57 || code in 71..77 || code == 85 || code == 86 -> "wet"
        code == 2 || code == 3 || code == 45 || code == 48 -> "cloud"
        else -> "sun"
    }
}
