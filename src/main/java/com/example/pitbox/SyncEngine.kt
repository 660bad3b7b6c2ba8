package com.example.pitbox

import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.guard.DeleteGuard
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.settings.OnlineService
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceRegistry
import ch.quavivia.nassync.tech.FormatInfo
import ch.quavivia.nassync.tech.FormatStore
import ch.quavivia.nassync.work.Gate

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.json.JSONObject

object SyncEngine {

    const val APP_DIR = "PitBox"

    // Nom du dossier des journaux : « _logs » sauf si le NAS en a indiqué un autre.
    fun logsDir() = Nas.store.str("logs_dir").ifEmpty { "_logs" }

    /**
     * The getter re-reads logsDir on each access, so a renamed journal folder is picked up.
     */
    val SUBDIRS: List<String>
        get() = listOf("donnees", "photos", "_System", logsDir(), "_Trash")

    fun appRoot(folder: String = Prefs.nasFolder) = NasClient.segments(folder)
    /**
     * A blank device name falls back to "Android".
     */
    fun root(folder: String = Prefs.nasFolder) =
        appRoot(folder) + Prefs.deviceName.ifBlank { "Android" }

    // Dossier partagé par tous les appareils d'un même dossier de compte.
    fun sharedDir(folder: String = Prefs.nasFolder) = appRoot(folder) + "_Shared"

    // Dossier partagé d'un service en ligne.
    fun cloudSharedDir(sv: OnlineService) = sharedDir(sv.folder)

    // Dossier partagé du premier service en ligne, vide s'il n'y en a aucun.
    fun cloudSharedDir(): List<String> =
        Prefs.cloudServices().firstOrNull()?.let { cloudSharedDir(it) } ?: emptyList()

    // Préfixe des marques d'envoi : « cloud: » pour le service s1,
    // « cloud:<id>: » pour les autres.
    fun cloudMark(sv: OnlineService) =
        if (sv.id == "s1") "cloud:" else "cloud:${sv.id}:"
    /**
     * Equals the mark of service s1.
     */
    const val CLOUD_MARK = "cloud:"
    // Version minimale de PitBox inscrite dans un format.json neuf.
    const val MIN_APP_VERSION = 2820L

    /**
     * Returns 0 when the package info cannot be read.
     */
    private fun appVersion(): Long = runCatching {
        val a = PitBoxApp.instance
        PackageInfoCompat.getLongVersionCode(a.packageManager.getPackageInfo(a.packageName, 0))
    }.getOrDefault(0)

    fun baseFormat() = FormatInfo(
        app = "pitbox", format = 2, minAppVersion = MIN_APP_VERSION,
        dataFile = "pitbox-data.json",
        layout = mapOf("logs" to logsDir()),
    )

    // Date de modification la plus récente dans un dossier, null s'il est illisible ou vide.
    private fun latestModified(nas: NasClient, path: List<String>) = runCatching {
        nas.entries(path).maxOfOrNull { it.lastModified }
    }.getOrNull()

    // Appareils connus sous [root] : dernière activité d'après leur settings.json,
    // sinon d'après leurs journaux.
    fun knownDevices(nas: NasClient, root: List<String>): List<DeviceEntry> =
        runCatching { nas.entries(root) }.getOrDefault(emptyList())
            .filter { it.isFolder && !it.name.startsWith("_") }.map { f ->
                val settings = runCatching {
                    nas.entries(root + listOf(f.name, "_System"))
                        .firstOrNull { it.name == "settings.json" }?.lastModified
                }.getOrNull() ?: 0L
                // Journals are read only when settings.json gave no date. Both spellings are
                // checked and the later date wins: _logs at 1000 with _Logs missing gives 1000.
                val logs = if (settings <= 0L)
                    listOf("_logs", "_Logs").maxOf { latestModified(nas, root + listOf(f.name, it)) ?: 0L }
                else 0L
                // Registry entries built here carry version 0 and no app version string.
                DeviceEntry(f.name, Prefs.nasUser, 0, "", maxOf(settings, logs))
            }

    // Une fois par jour au plus : note les appareils pas encore à jour.
    private fun checkOutdated(nas: NasClient) {
        val day = LocalDate.now().toString()
        // The once-per-day check compares the LocalDate string with the last stored day.
        if (Nas.store.str("outdated_day") == day) return
        val all = Nas.registry(nas, appRoot())
        val late = DeviceRegistry.blocking(all, System.currentTimeMillis(), 2)
            .map { it.name }.sorted()
        val bad = late.joinToString(", ")
        // The store and the warning change only when the sorted list differs. An empty list clears
        // it to "" without a warning.
        if (bad != Nas.store.str("outdated")) {
            Nas.store.putStr("outdated", bad)
            if (late.isNotEmpty()) RunLog.w("appareils", "Appareils pas encore à jour : $bad")
        }
        // The day is stored only after the registry was read, so a throw earlier leaves the check
        // to be retried on the next pass.
        Nas.store.putStr("outdated_day", day)
    }

    // Lit format.json, refuse d'écrire si le NAS demande une version plus
    // récente, et inscrit l'appareil au registre quand c'est dû.
    // [dest] : « nas » ou l'id d'un service en ligne.
    fun checkFormat(nas: NasClient, folder: String, dest: String = "nas") {
        val user = when (dest) {
            "nas" -> Prefs.nasUser
            else -> Prefs.cloudServices().firstOrNull { it.id == dest }?.user
                ?: Prefs.primaryService()?.user ?: ""
        }
        // The module names the NAS account's destination "" (its layout question and "resume here").
        val libDest = if (dest == "nas") "" else dest
        val eff = Nas.ensureLayout(nas, libDest, folder, user)
        // For an online service while the primary kind is a NAS, a layout that resolves to another
        // folder stops the pass with -6 instead of writing there.
        if (eff != folder && dest != "nas" && Prefs.nasKind == "nas")
            throw NasException(NasResult.Failed("layout moved", -6))
        val root = appRoot(eff)
        // Un format.json illisible n'est pas traité comme un absent :
        // alerte et rien n'est écrit.
        val text = nas.getText(FormatStore.path(root))
        val f = if (text != null) (FormatInfo.parse(text)
            ?: run {
                RunLog.w("format", "format.json illisible : rien n'est écrit tant qu'il n'est pas lisible ou réparé")
                throw NasException(NasResult.Failed("format unreadable", -4))
            }) else null

        // format.json peut indiquer que les journaux s'appellent « _Logs ».
        if (f?.renamed?.contains("*/_Logs") == true) Nas.store.putStr("logs_dir", "_Logs")
        else if (f?.layout?.get("logs") == "_Logs") Nas.store.putStr("logs_dir", "_Logs")

        // A missing format.json gives a null f and passes; a refusal throws before the registry or
        // any file is written.
        if (f?.allows(appVersion(), 2) == false) {
            RunLog.e("format", "Le NAS demande une version plus récente de PitBox " +
                "(min ${f.minAppVersion}, format ${f.format})" +
                " : synchro arrêtée sans rien écrire")
            throw NasException(NasResult.Failed("update needed", -3))
        }
        val now = System.currentTimeMillis()
        // The last registration time and its "version:format" signature decide whether a new
        // registry entry is due.
        val stamp = Pair(Nas.store.long("dev_reg_at"),
            Nas.store.str("dev_reg_sig"))
        val due = DeviceRegistry.due(stamp, appVersion(), 2, now)
        val wrote = Nas.lease(nas, root,
            DeviceEntry(Prefs.deviceName, Prefs.nasUser, appVersion(), "1.0.5",
                now, 2), due, libDest)
        // Both values are stored only when the lease wrote and was due, so a failed write is
        // retried on the next pass. Example: version 2830 stores "2830:2".
        if (wrote && due) Nas.store.putLong("dev_reg_at", now)
        if (wrote && due) Nas.store.putStr("dev_reg_sig", "${appVersion()}:2")
        // The base format is written only when no format.json was read; an unreadable one has
        // already thrown above. Any failure here is swallowed.
        if (text == null) try { FormatStore.ensure(nas, root, baseFormat()) } catch (e: Throwable) { }
    }

    // Connexion au NAS ou au service principal, avec pause après refus,
    // contrôle du format et relevé du stockage.
    fun connect(): NasClient {
        val now = System.currentTimeMillis()
        // A pending pause fails with code 429 before any client is built or contacted.
        if (now < Prefs.nasPauseUntil)
            throw NasException(NasResult.Failed("pause jusqu'à ${Instant.ofEpochMilli(Prefs.nasPauseUntil)}", 429))
        val nas = NasClient(Prefs.nasConfig())
        val r = nas.connect()
        if (r == NasResult.Ok) {
            // Pins and certificate data are confirmed only after a successful connection, before
            // the format check.
            Gate.onContact(PitBoxApp.instance, Nas.store, nas.activeUrl)
            if (Prefs.nasKind == "nas") {
                Nas.store.confirmPins(nas.pinsSeen())
                val url = nas.activeUrl
                nas.wholeSeen()[url?.trimEnd('/')]?.let { Nas.store.putStr("cert_whole", it) }
            } else {
                Prefs.primaryService()?.let {
                    Nas.store.confirmPins(nas.pinsSeen(), it.id)
                }
            }
            val dest = if (Prefs.nasKind == "nas") "nas"
                else Prefs.primaryService()?.id ?: "nas"
            checkFormat(nas, Prefs.nasFolder, dest)
        }
        // Un refus du service met la synchro en pause 65 min.
        if (DavRules.shouldPause(Prefs.nasKind, r)) {
            // 65 × 60 000 = 3 900 000 ms after this attempt.
            Prefs.nasPauseUntil = now + 65 * 60_000L
            RunLog.w("sync", "Le service a refusé (${r.key}) : synchro en pause 1 h pour ne pas prolonger un blocage")
        }
        if (r != NasResult.Ok)
            throw NasException(r)

        // Stockage : relevé seulement quand StorageUse le juge dû ; un échec est ignoré.
        if (StorageUse.due(Prefs.storeAt, Prefs.storeUsed, Prefs.storeFree, now))
            runCatching { nas.quota() }.getOrNull()?.let { (used, free) ->
                Prefs.storeUsed = used; Prefs.storeFree = free; Prefs.storeAt = now
                // Decimal megabytes: 2 500 000 000 bytes shows as 2500 Mo.
                RunLog.d("sync", "Stockage : ${used / 1_000_000} Mo utilisés, ${free / 1_000_000} Mo libres " +
                    "(${StorageUse.pct(used, free)} %) · brut $used / $free octets")
                StorageUse.warnIfFull()
            }
        RunLog.d("sync", "Connecté via ${NasClient.hostOf(nas.activeUrl ?: "")}")
        return nas
    }

    // Données partagées entre les appareils du compte : télémétrie, photos et,
    // si le partage est activé, historique CTEK et réglages.
    suspend fun syncShared(
        nas: NasClient, ctx: Context,
        dir: List<String> = sharedDir(),
        markPrefix: String = "",
        mirror: Boolean = false,
        dest: String = "nas",
    ) {
        nas.ensureDirs(dir)
        // Cancellation is checked between steps so a cancelled pass stops before its next write.
        currentCoroutineContext().ensureActive()

        val share = BackupRoutes.sharedSync
        if (share)
            SharedData.sync(nas, ctx, dir, dest, mirror)
        currentCoroutineContext().ensureActive()
        val budget = Presence.Budget()
        // A missing telemetry folder gives an empty list.
        val mesures = TelemetryStore.dir(ctx).listFiles()?.filter { it.isFile }.orEmpty()
        // La télémétrie se vérifie à chaque passe, même quand le partage est coupé.
        if (mesures.isNotEmpty()) {
            nas.ensureDirs(dir + "telemetry")
            val a = mesures.map { Presence.Item(it.name, it.length(),
                "${it.length()}:${it.lastModified()}",
                Prefs.uploadedMark(markPrefix + "telemetry/${it.name}")) }
            val parNom = mesures.associateBy { it.name }
            // Inventaire du serveur une fois par passe ; null s'il est illisible.
            val enNas = try { nas.list(dir + "telemetry").toSet() } catch (e: Exception) { null }
            var changes = 0
            var tombes = 0
            for (m in a) {
                // When the listing could not be read, enNas is null and no file counts as missing,
                // so an unreadable inventory never causes re-sends.
                val absentDuServeur = enNas != null && m.name !in enNas
                // Marque changée : renvoi. Sinon un fichier absent du serveur
                // repart, dans la limite du budget.
                if (m.saved != m.mark || (absentDuServeur && budget.take(m.size))) {
                    currentCoroutineContext().ensureActive()
                    // Cannot fail: every item was built from mesures under the same name.
                    val fichier = parNom.getValue(m.name)
                    nas.put(dir + listOf("telemetry", m.name), fichier)
                    Prefs.markUploaded(markPrefix + "telemetry/${m.name}", m.mark)
                    RunLog.d("sync", "Envoyé : ${markPrefix}telemetry/${m.name} " +
                        "(${fichier.length()} octets)")
                    // A file counts as a change when its mark moved; otherwise it was resent
                    // because the server lacked it.
                    if (m.saved != m.mark) changes++ else tombes++
                }
            }
            if (tombes > 0) RunLog.i("sync", "$tombes mesures renvoyées car absentes de " +
                Presence.destName(dest))
        }

        // Photos : réglage distinct selon qu'on envoie en ligne ou sur le NAS.
        val online = markPrefix.startsWith(CLOUD_MARK) || Prefs.nasKind == "webdav"
        val on = BackupRoutes.get(
            if (online) "bk_photos_online" else "bk_photos_nas")
        if (on) Photos.sync(nas, ctx, dir + "photos", markPrefix, share, budget, dest)

        if (share) {
            try { CtekSync.sync(nas, ctx, dir + "ctek") }
            catch (e: Throwable) {
                // Cancellation is rethrown so a cancelled pass is not logged as a CTEK failure.
                if (e is CancellationException) throw e
                RunLog.w("ctek", "Synchro de l'historique CTEK : ${e.javaClass.simpleName}") }
        // Réglages partagés : le plus récent gagne.
        val txt = nas.getText(dir + "settings.json")
        val remote = txt?.let { runCatching { JSONObject(it) }.getOrNull() }
        // roues is -1 only when there is no readable remote file; org.json's optLong gives 0 for a
        // file without changedAt.
        val roues = remote?.optLong("changedAt") ?: -1L

        val hudRemonte = remote != null && Prefs.mergeHudSaved(remote)
        val premier = !Prefs.sp.getBoolean("shared_pulled", true)
        // With the default true, premier is set only when shared_pulled was stored as false.
        // Remote settings win on a first pull or when their changedAt is newer than
        // Prefs.sharedAt; equal stamps neither apply nor send.
        if (remote != null && (premier || roues > Prefs.sharedAt)) {
            // The language is captured before applyShared so a change brought by the remote
            // settings can be detected.
            val langue = Prefs.lang
            Prefs.applyShared(remote)
            RunLog.i("synchro", "Réglages mis à jour depuis un autre appareil")
            if (Prefs.nasConfigured) SyncScheduler.schedulePeriodic(ctx)
            if (langue != Prefs.lang)
                RunLog.i("synchro", "Nouvelle langue appliquée au prochain démarrage")
        } else if (remote == null || Prefs.sharedAt > roues) {
            nas.put(dir + "settings.json", Prefs.sharedJson().toString(1))
            RunLog.d("synchro", "Réglages partagés envoyés sur le NAS")
        }
        // Première synchro de cet appareil : les réglages viennent du partage.
        if (premier) {
            Prefs.sp.edit().putBoolean("shared_pulled", true).apply()
            if (remote != null) RunLog.i("synchro", "Appareil neuf : réglages repris du NAS")
        }
        // Si la fusion des mises en page d'incrustation a apporté du neuf,
        // le fichier partagé est renvoyé tout de suite.
        if (hudRemonte && remote != null && roues > -1 && roues >= Prefs.sharedAt) {
            nas.put(dir + "settings.json", Prefs.sharedJson().toString(1))
            RunLog.d("synchro", "Mises en page d'incrustation envoyées sur le NAS")
        }
        }
    }

    // Connexion à un service en ligne, avec sa propre pause après refus et
    // son propre relevé de stockage.
    fun connectCloud(sv: OnlineService): NasClient {
        val now = System.currentTimeMillis()
        if (now < Prefs.cloudPauseUntil(sv))
            throw NasException(NasResult.Failed(
                "pause jusqu'à ${Instant.ofEpochMilli(Prefs.cloudPauseUntil(sv))}", 429))
        val nas = NasClient(Prefs.cloudConfig(sv))
        val r = nas.connect()
        if (r == NasResult.Ok) {
            Nas.store.confirmPins(nas.pinsSeen(), sv.id)
            checkFormat(nas, sv.folder, sv.id)
        }
        // Un service en ligne qui refuse n'est suspendu que lui-même.
        if (DavRules.shouldPause("webdav", r)) {
            Prefs.setCloudPause(sv, now + 65 * 60_000L)
            RunLog.w("sync", "Le service en ligne a refusé (${r.key}) : complément en pause 1 h")
        }
        if (r != NasResult.Ok) throw NasException(r)
        if (StorageUse.due(BackupRoutes.cloudAt, BackupRoutes.cloudUsed,
                BackupRoutes.cloudFree, now))
            runCatching { nas.quota() }.getOrNull()?.let { (used, free) ->
                BackupRoutes.cloudUsed = used; BackupRoutes.cloudFree = free
                BackupRoutes.cloudAt = now
                RunLog.d("sync", "Stockage en ligne : ${used / 1_000_000} Mo utilisés, " +
                    "${free / 1_000_000} Mo libres (${StorageUse.pct(used, free)} %) " +
                    "· brut $used / $free octets")
            }
        return nas
    }

    // Le passage complet vers UN service en ligne : réglages partagés,
    // fichiers du dossier de compte, copie de secours datée.
    suspend fun runCloudPass(ctx: Context, sv: OnlineService, mirror: Boolean) {
        val nas = connectCloud(sv)
        currentCoroutineContext().ensureActive()
        val mark = cloudMark(sv)
        syncShared(nas, ctx, cloudSharedDir(sv), mark, mirror, sv.id)
        val folder = root(sv.folder)
        nas.ensureDirs(folder + "donnees")
        val circuits = DataStore.file(ctx)
        // The mark prefix keeps online send marks apart from NAS marks for the same path.
        if (circuits.exists()) uploadIfChanged(nas, circuits, folder + listOf("donnees", circuits.name), mark)
        onlineExtras(ctx, nas, folder, mark)
        // Un échec de la copie ne doit pas défaire le reste de la passe.
        try { Nas.backups.auto(nas, appRoot(sv.folder), PitBoxHost.backupBytes(ctx), Prefs.deviceName, sv.id) }
        catch (e: Throwable) { RunLog.w("sauvegarde", "Copie datée en ligne pas faite : ${e.javaClass.simpleName}") }
    }

    // Cardio chiffré et journaux vers un service en ligne, selon les réglages.
    // La copie en ligne du cardio est retirée quand elle n'est plus voulue.
    private suspend fun onlineExtras(
        ctx: Context, nas: NasClient, folder: List<String>, mark: String,
    ) {
        val cardio = HrStore.backupFile(ctx)
        // The flag is kept per mark, so each service tracks whether it holds a cardio copy.
        val onlineCopy = "${mark}hr_online_copy"
        // The encrypted copy is sent only when a password is set.
        if (BackupRoutes.get("hr_online") && Prefs.hrPass.isNotEmpty() && cardio.exists()) {
            nas.ensureDirs(folder + "_System")
            uploadIfChanged(nas, cardio, folder + listOf("_System", "cardio.enc"), mark)
            Prefs.sp.edit().putBoolean(onlineCopy, true).apply()
        } else if (Prefs.sp.getBoolean(onlineCopy, false)) {
            if (runCatching { nas.delete(folder + listOf("_System", "cardio.enc")) }.isSuccess) {
                Prefs.sp.edit().putBoolean(onlineCopy, false).apply()
                RunLog.i("sync", "Copie en ligne du cardio retirée")
            }
        }
        if (BackupRoutes.get("logs_online")) {
            nas.ensureDirs(folder + logsDir())
            RunLog.days().forEach { day ->
                currentCoroutineContext().ensureActive()
                val f = RunLog.fileFor(day)
                if (f.exists()) uploadIfChanged(nas, f, folder + listOf(logsDir(), f.name), mark)
            }
        }
    }

    suspend fun runPass(ctx: Context): Boolean {
        val nas = connect()
        currentCoroutineContext().ensureActive()
        syncShared(nas, ctx)
        currentCoroutineContext().ensureActive()
        if (Prefs.kairosOn) KairosSync.run(ctx, nas)
        currentCoroutineContext().ensureActive()

        val folder = root()
        nas.ensureDirs(folder)
        SUBDIRS.forEach {
            currentCoroutineContext().ensureActive()
            nas.ensureDirs(folder + it)
        }

        // Données de circuits.
        val circuits = DataStore.file(ctx)
        if (circuits.exists()) uploadIfChanged(nas, circuits, folder + listOf("donnees", circuits.name))
        currentCoroutineContext().ensureActive()

        nas.put(folder + listOf("_System", "settings.json"), Prefs.exportJson())
        currentCoroutineContext().ensureActive()
        val cardio = HrStore.backupFile(ctx)
        // When the primary target is webdav, journals and the cardio copy go through onlineExtras
        // with an empty mark.
        if (Prefs.nasKind == "webdav") onlineExtras(ctx, nas, folder, "")
        // Cardio chiffré sur le NAS selon le réglage ; retiré quand le réglage est coupé.
        if (Prefs.nasKind == "nas" && Prefs.hrNas && cardio.exists()) {
            uploadIfChanged(nas, cardio, folder + listOf("_System", "cardio.enc"))
            Prefs.hrNasCopy = true
        } else if (!Prefs.hrNas && Prefs.hrNasCopy) {
            if (runCatching { nas.delete(folder + listOf("_System", "cardio.enc")) }.isSuccess)
                Prefs.hrNasCopy = false
        }
        // Une seule fois : l'ancien fichier cardio.json est effacé du NAS.
        if (!Prefs.hrOldNasCleaned) {
            runCatching { nas.delete(folder + listOf("_System", "cardio.json")) }
            // The flag is set even when the delete failed, so the removal is attempted only once.
            Prefs.hrOldNasCleaned = true
        }
        currentCoroutineContext().ensureActive()

        Trash.sync(nas, ctx, folder + "_Trash")

        // Un échec ici n'interrompt pas la passe.
        try { DayFiles.runNas(ctx, nas) }
        catch (e: Throwable) { RunLog.w("corbeille", "Fichiers sur le NAS pas effacés : ${e.javaClass.simpleName}") }
        currentCoroutineContext().ensureActive()

        // Journaux : vers le NAS seulement ici ; les services en ligne passent par onlineExtras.
        if (Prefs.nasKind == "nas")
            RunLog.days().forEach {
                currentCoroutineContext().ensureActive()
                val f = RunLog.fileFor(it)
                if (f.exists()) uploadIfChanged(nas, f, folder + listOf(logsDir(), f.name))
            }

        // Purge des journaux de plus de 30 jours, sur le NAS seulement. Une
        // purge trop grande d'un coup est laissée de côté.
        val limite = java.time.LocalDate.now().minusDays(30)
        if (Prefs.nasKind == "nas") {
            val existants = nas.list(folder + logsDir())
            val trop = existants.filter { n ->
                val jour = runCatching {
                    // Journals are expected as yyyy-MM-dd.log; names that don't parse are never
                    // purged.
                    java.time.LocalDate.parse(n.removeSuffix(".log"))
                }.getOrNull()
                jour != null && jour.isBefore(limite)
            }
            // DeleteGuard compares the number to delete with the number present before anything is
            // removed.
            if (DeleteGuard.needsConfirm(trop.size, existants.size))
                RunLog.w("sync", "Purge des journaux : ${trop.size} sur ${existants.size}, trop d'un coup, laissée de côté")
            else trop.forEach { n ->
                nas.delete(folder + listOf(logsDir(), n))
                RunLog.d("sync", "Ancien journal supprimé du NAS : $n")
            }
        }

        // Information seulement : un échec ne fait jamais échouer la passe.
        runCatching { checkOutdated(nas) }

        // The first send time is recorded once and kept afterwards.
        if (Nas.store.firstSendAt == 0L)
            Nas.store.firstSendAt = System.currentTimeMillis()
        // Copie de secours datée sur le NAS, non bloquante.
        try { Nas.backups.auto(nas, appRoot(), PitBoxHost.backupBytes(ctx), Prefs.deviceName, "nas") }
        catch (e: Throwable) { RunLog.w("sauvegarde", "Copie datée pas faite : ${e.javaClass.simpleName}") }

        // Legacy cleanup is reached only when nothing above threw.
        Prefs.cleanLegacyAfterSuccess()
        return false
    }

    private fun uploadIfChanged(nas: NasClient, f: File, path: List<String>, mark: String = "") {
        // The key is the mark plus the last two path segments: PitBox/Phone/donnees/x.json gives
        // "donnees/x.json", or "cloud:donnees/x.json" with the s1 mark.
        val key = mark + path.takeLast(2).joinToString("/")
        // Taille + date de modification : le fichier n'est renvoyé que s'il a changé.
        val sig = "${f.length()}:${f.lastModified()}"
        if (Prefs.uploadedMark(key) == sig) return
        nas.put(path, f)
        // The mark is stored only after put returns, so a failed send is retried on the next pass.
        Prefs.markUploaded(key, sig)
        RunLog.d("sync", "Envoyé : $key (${f.length()} octets)")
    }
}
