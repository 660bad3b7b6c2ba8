/*
 * Keeps all app data as one Compose-observed state value, loaded once from a JSON file by init and
 * replaced whole by each change. The update, mergeFromSync, applyThreeWay and replaceAll paths all
 * end in write. write strips friend days, publishes the new state at once, then saves to disk on
 * an IO coroutine under a mutex through a temp file. Queries read the current snapshot and resolve
 * friend ids through FriendDays. Deletes record ids with timestamps in deleted, and init must run
 * before any read of file.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.ZoneId

/** Magasin local : garde tout en mémoire (Compose observe) et l'écrit sur disque en arrière-plan. */
object Repo {
    const val VERSION = 1

    /**
     * lateinit, so any write or save before init throws UninitializedPropertyAccessException.
     */
    internal lateinit var file: File

    private val _data = mutableStateOf(PitData())
    val data: PitData get() = _data.value

    /** Empêche deux écritures disque simultanées. */
    internal val lock = Mutex()

    fun init(ctx: Context) {
        file = DataStore.file(ctx)
        try {
            // With no file on disk, the default PitData() stays in place.
            if (file.exists()) _data.value = PitJson.read(JSONObject(file.readText()))
            RunLog.i("donnees", "Données chargées : ${data.cars.size} voiture(s), ${data.days.size} journée(s)")
        } catch (e: Exception) {
            // Fichier illisible : ne JAMAIS l'écraser — on le met de côté pour récupération.
            val bad = File(file.parentFile, "pitbox-abime-${System.currentTimeMillis()}.json")
            // Moving the unreadable file aside lets the next write create a new file without
            // destroying the old content; memory keeps the default data.
            file.renameTo(bad)
            RunLog.e("donnees", "Fichier de données illisible, mis de côté sous ${bad.name}", e)
        }
    }

    @Synchronized
    fun update(change: (PitData) -> PitData) {
        // When writes are blocked, the change lambda never runs and nothing is published, saved or
        // signalled.
        if (Expiry.writeBlocked()) return
        write(change(data))
        // Only local edits signal SharedSync; the merge paths below do not.
        SharedSync.dataChanged()
    }

    /** Fusionne des données amonts puis écrit. Renvoie si quelque chose a changé localement. */
    @Synchronized
    fun mergeFromSync(remote: PitData): Boolean {
        // A failure applying remote deletions to day files is only logged, and the merge still
        // goes ahead.
        runCatching { DayFiles.applyRemote(PitBoxApp.instance, data, remote) }
            .onFailure { RunLog.w("corbeille", "Suppression venue d'un autre appareil pas appliquée : ${it.javaClass.simpleName}") }
        // If the result equals the current data, nothing is written and false is returned.
        val merged = VideoNas.keepLocal(Merge.merge(data, remote), data)
        if (merged == data) return false
        write(merged)
        return true
    }

    /** Applique un MERGE À TROIS (résolution de conflit) puis écrit. */
    @Synchronized
    fun applyThreeWay(next: PitData, remote: PitData): Boolean {
        runCatching { DayFiles.applyRemote(PitBoxApp.instance, data, remote) }
            .onFailure { RunLog.w("corbeille", "Suppression venue d'un autre appareil pas appliquée : ${it.javaClass.simpleName}") }
        // next is already the resolved result, so only VideoNas.keepLocal is applied against the
        // current data.
        val merged = VideoNas.keepLocal(next, data)
        if (merged == data) return false
        write(merged)
        return true
    }

    /** Remplace tout. */
    @Synchronized
    fun replaceAll(next: PitData) = write(VideoNas.keepLocal(next, data))

    private fun write(next0: PitData) {
        // Les journées d'amis ne sont jamais écrites dans le fichier.
        val next = FriendDays.strip(next0)
        // State is set before the disk save, so the UI sees the change even if saving fails.
        _data.value = next
        PitBoxApp.scope.launch(Dispatchers.IO) {
            lock.withLock {
                try {
                    val tmp = File(file.parentFile, file.name + ".tmp")
                    // Reads _data.value when the coroutine runs, not next, so queued saves each
                    // write the newest state.
                    tmp.writeText(PitJson.write(_data.value).toString(1))
                    // If the rename onto the existing file fails, the target is deleted and the
                    // rename is tried once more.
                    if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
                } catch (e: Exception) {
                    RunLog.e("donnees", "Enregistrement des données impossible", e)
                }
            }
        }
    }

    // ── Requêtes ──────────────────────────────────────────────────────────
    // Les journées/séances d'un ami sont résolues à part.
    fun car(id: String): Car? =
        data.cars.firstOrNull { it.id == id } ?: if (FriendDays.isFriend(id)) FriendDays.car(id) else null
    fun tyreSetsOf(carId: String) = data.tyreSets.filter { it.carId == carId }
    fun daysOf(carId: String) = data.days.filter { it.carId == carId }
    fun day(id: String): TrackDay? =
        data.days.firstOrNull { it.id == id } ?: if (FriendDays.isFriend(id)) FriendDays.day(id) else null
    fun sessionsOf(dayId: String): List<TrackSession> =
        if (FriendDays.isFriend(dayId)) FriendDays.sessionsOf(dayId)
        else data.sessions.filter { it.dayId == dayId }.sortedBy { it.number }
    fun session(id: String): TrackSession? =
        data.sessions.firstOrNull { it.id == id } ?: if (FriendDays.isFriend(id)) FriendDays.session(id) else null

    /** Dernier véhicule utilisé : celui de la dernière journée (sinon le premier). */
    fun lastCarId(): String {
        // On préfère la dernière journée faite avec une voiture à soi.
        data.days.sortedByDescending { it.date }.firstOrNull { car(it.carId)?.isOwn == true }?.let { return it.carId }
        // Falls back to the latest day of any car that still resolves, then the first own car,
        // then the first car, and finally "" when there are no cars.
        val fallback = data.days.maxByOrNull { it.date }?.carId?.takeIf { car(it) != null }
        return fallback ?: (data.cars.firstOrNull { it.isOwn } ?: data.cars.firstOrNull())?.id ?: ""
    }

    private fun now() = System.currentTimeMillis()

    // ── Écritures ──────────────────────────────────────────────────────────
    /** Insère ou remplace un élément identifié par son id. */
    private fun <T> upsert(list: List<T>, item: T, id: (T) -> String): List<T> =
        if (list.any { id(it) == id(item) }) list.map { if (id(it) == id(item)) item else it } else list + item

    /**
     * now() is called per id, so ids in one delete may get slightly different timestamps.
     */
    private fun tomb(d: PitData, ids: Collection<String>) =
        d.deleted + ids.associateWith { now() }

    // Véhicules
    fun saveCar(c: Car) = update { it.copy(cars = upsert(it.cars, c.copy(updatedAt = now())) { x -> x.id }) }
    fun deleteCar(id: String) = update { d ->
        val sets = d.tyreSets.filter { it.carId == id }.map { it.id }
        // The car's tyre sets are removed and tombstoned together with the car.
        d.copy(cars = d.cars.filter { it.id != id }, tyreSets = d.tyreSets.filter { it.carId != id },
            deleted = tomb(d, sets + id))
    }

    // Jeux de pneus
    fun saveTyreSet(t: TyreSet) = update { it.copy(tyreSets = upsert(it.tyreSets, t.copy(updatedAt = now())) { x -> x.id }) }
    fun deleteTyreSet(id: String) = update { it.copy(tyreSets = it.tyreSets.filter { x -> x.id != id }, deleted = tomb(it, listOf(id))) }

    // Journées
    fun saveDay(x: TrackDay) = update {
        // An empty zone is filled with the device's default zone id at save time.
        val zone = x.zone.ifEmpty { ZoneId.systemDefault().id }
        it.copy(days = upsert(it.days, x.copy(zone = zone, updatedAt = now())) { d -> d.id })
    }
    fun deleteDay(id: String) = update { d ->
        val ss = d.sessions.filter { it.dayId == id }.map { it.id }
        d.copy(days = d.days.filter { it.id != id }, sessions = d.sessions.filter { it.dayId != id },
            deleted = tomb(d, ss + id))
    }

    // Sessions
    fun saveSession(x: TrackSession) = update {
        // withStartCold receives the data before this change, and updatedAt is stamped after it.
        it.copy(sessions = upsert(it.sessions, withStartCold(x, it).copy(updatedAt = now())) { s -> s.id })
    }
    /** Renumérote les séances d'une journée par heure de départ (00:00 → …), dans l'ordre. */
    fun renumberSessions(dayId: String) {
        val zone = ZoneId.systemDefault()
        // Example: sessions at "9:05" (32700 s), "14:30" (52200 s) and one numbered 2 with no
        // usable time (1000002) are ordered in that sequence and become 1, 2, 3.
        val ordered = sessionsOf(dayId)
            .sortedWith(compareBy<TrackSession>({ sortKey(zone, it) }, { it.number }))
        val changed = ordered.mapIndexedNotNull { i, s ->
            if (s.number != i + 1) s.copy(number = i + 1, updatedAt = now()) else null
        }
        // If every number already matches, nothing is written.
        if (changed.isEmpty()) return
        // Changed sessions are matched by id against the stored list, so friend sessions are never
        // replaced.
        update { d ->
            d.copy(sessions = d.sessions.map { s -> changed.firstOrNull { it.id == s.id } ?: s })
        }
        RunLog.i("sessions", "Sessions de la journée renumérotées par heure (${changed.size} changée(s))")
    }
    private fun sortKey(zone: ZoneId, s: TrackSession): Long {
        // A real start time counts as seconds since local midnight in the device zone.
        if (s.startedAt > 0) return Instant.ofEpochMilli(s.startedAt).atZone(zone).toLocalTime().toSecondOfDay().toLong()
        // matches needs the whole string to be H:MM or HH:MM.
        val m = Regex("""\d{1,2}:\d{2}""").matches(s.time)
        // 1_000_000 is above any second of a day (at most 86399), so untimed sessions sort after
        // timed ones, by their number.
        return if (m) s.time.substringBefore(':').toLong() * 3600 + s.time.substringAfter(':').toLong() * 60
        else 1_000_000L + s.number
    }
    /** Inscrit une clé dans la liste des suppressions. */
    fun markEverywhere(key: String) = update { it.copy(deleted = it.deleted + (key to now())) }
    fun deleteSession(id: String) = update { it.copy(sessions = it.sessions.filter { x -> x.id != id },
        deleted = tomb(it, listOf(id))) }

    // Dépenses
    fun expensesOfCar(carId: String) = data.expenses.filter { it.carId == carId }
    fun expensesOfDay(dayId: String) = data.expenses.filter { it.dayId == dayId }
    /** Écrit d'un coup la liste. */
    fun saveExpenses(list: List<Expense>) = update { d ->
        var e = d.expenses
        // Each item is stamped in turn; if the list repeats an id, the later item wins.
        for (x in list) e = upsert(e, x.copy(updatedAt = now())) { o -> o.id }
        d.copy(expenses = e)
    }
    fun deleteExpense(id: String) = update { it.copy(expenses = it.expenses.filter { x -> x.id != id },
        deleted = tomb(it, listOf(id))) }
}
