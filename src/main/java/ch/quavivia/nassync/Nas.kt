package ch.quavivia.nassync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import ch.quavivia.nassync.backup.Backups
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.policy.QuietHours
import ch.quavivia.nassync.settings.Migrated
import ch.quavivia.nassync.settings.NasStore
import ch.quavivia.nassync.status.NasStatus
import ch.quavivia.nassync.status.Problem
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceLease
import ch.quavivia.nassync.tech.DeviceRegistry
import ch.quavivia.nassync.tech.Layout
import ch.quavivia.nassync.work.Triggers
import java.time.LocalDate
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Noyau partagé du backend NAS. Assemble les briques ; tout ce qui
 * diffère selon l'hôte (magasin, sauvegarde, icône de notification,
 * identité de l'appareil, disposition des dossiers) passe par [SyncHost].
 */
object Nas {
    private const val CH = "nassync_alerts"
    private const val CH_SILENT = "nassync_alerts_silent"

    /**
     * Extra de l'intent de lancement quand une notification est touchée :
     * "sync" = l'accueil ; pour un problème OTHER, la clé d'origine.
     */
    const val EXTRA_OPEN = "nassync_open"

    /** Initialise tout le backend. Pose les hooks (WorkManager, back-up). */
    fun install(
        ctx: Context,
        host: SyncHost,
        worker: Class<out ListenableWorker>,
        migrate: (() -> Migrated?)? = null,
    ) {
        app = ctx.applicationContext
        this.host = host
        store = NasStore(app, host.secretAlias)
        backups = Backups(store, host.envelopeId, host.backupExt)
        if (host.backupsWaitForUserDevices) {
            backups.waitForUser = { store.settings().user to host.appVersion() }
        }
        Triggers.worker = worker
        Triggers.store = store

        if (store.migratedVersion.isEmpty()) {
            // Première ouverture : on mémorise l'heure du premier lancement.
            store.putLong("first_run_at", System.currentTimeMillis())
            // Reprise éventuelle des réglages d'une ancienne version.
            val m = migrate?.let {
                runCatching { it.invoke() }
                    .onFailure { NasLog.e("migration", "Conversion des réglages impossible", it) }
                    .getOrNull()
            }
            if (m != null) {
                store.applyMigration(m, "1.0.5")
                store.putStr("migrated_from_old", "1")
                if (store.settings().folder.isEmpty()) {
                    store.update { it.copy(folder = host.newInstallFolder) }
                }
                if (store.deviceName.isEmpty()) store.deviceName = host.suggestDeviceName()
            } else {
                // Installation neuve : dossier et nom d'appareil par défaut.
                if (store.settings().folder.isEmpty()) {
                    store.update { it.copy(folder = host.newInstallFolder) }
                }
                if (store.deviceName.isEmpty()) store.deviceName = host.suggestDeviceName()
                store.migratedVersion = "1.0.5"
            }
        } else if (store.deviceName.isEmpty() && store.long("first_run_at") == 0L) {
            // Réglages restaurés sans les données propres à l'appareil.
            store.putLong("first_run_at", System.currentTimeMillis())
            NasLog.i("appareils",
                "Réglages restaurés sans ceux de l'appareil : installation à reprendre (carte « Réinstallé ? »)")
        }
        NasStatus.load(store)
    }

    fun getInstallId(): String {
        val existing = store.str("install_id")
        if (existing.isNotEmpty()) return existing
        val id = DeviceLease.newInstallId()
        store.putStr("install_id", id)
        return id
    }

    /** Libellé d'une destination pour le journal (vide pour le compte principal). */
    private fun destLabel(dest: String) =
        if (dest.isEmpty()) "" else "service en ligne $dest"

    private fun today() = LocalDate.now().toString()

    /** Un signalement technique par jour au plus (par clé). */
    private fun oncePerDay(key: String, line: () -> Unit) {
        if (store.str("day_$key") == today()) return
        store.putStr("day_$key", today())
        line()
    }

    /**
     * Inscrit le nom de l'appareil sous bail. Renvoie true si le registre
     * a été écrit ; lève [NasException] si le nom est pris par une autre
     * installation.
     */
    fun lease(
        nas: NasClient,
        appRoot: List<String>,
        base: DeviceEntry,
        due: Boolean,
        dest: String = "",
    ): Boolean {
        if (!ready) return false
        if (base.name.isBlank()) {
            oncePerDay("lease_noname") {
                NasLog.w("appareils", "Pas encore de nom d'appareil : registre pas écrit")
            }
            return false
        }
        // « Reprendre ici » : jeton « installation|horodatage » par
        // destination, valable 24 h.
        val raw = store.str("lease_resume_$dest")
        val parts = raw.split('|')
        val resume = if (parts.size == 2) {
            val ageMs = System.currentTimeMillis() - (parts[1].toLongOrNull() ?: 0L)
            if (ageMs in 0..86_400_000) parts[0] else ""
        } else ""
        val out = DeviceLease.acquire(
            DeviceLease.of(nas), appRoot, base,
            getInstallId(), due, resume,
        )
        when (out) {
            is DeviceLease.Outcome.Mine -> {
                if (resume.isNotEmpty()) {
                    store.putStr("lease_resume_$dest", "")
                    NasLog.i("appareils",
                        "${base.name} » repris ici (${destLabel(dest)}) : " +
                            "l'autre installation (${DeviceLease.short_(resume)}…) s'arrête d'écrire")
                }
                // Le nom est de nouveau à nous : on efface le bandeau de
                // cette destination.
                val taken = nameTaken()
                if (taken != null && taken.optString("dest") == dest) {
                    store.putStr("name_taken", "")
                    store.revision.intValue++
                }
                if (out.noEtag) oncePerDay("lease_noetag_$dest") {
                    NasLog.i("appareils", "Serveur sans ETag (${destLabel(dest)}) : bail du nom écrit puis relu")
                }
                if (out.fromOld && store.str("lease_had_$dest") == "1")
                    oncePerDay("lease_old_$dest") {
                        NasLog.w("appareils",
                            "Appareil « ${base.name} » écrit par une version sans bail (module 1.0.4)")
                    }
                if (out.wrote) store.putStr("lease_had_$dest", "1")
                return out.wrote
            }
            is DeviceLease.Outcome.Taken -> {
                remember(out.other, out.minutesAgo, dest, base.name)
                NasLog.w(
                    "appareils",
                    "${base.name} » déjà utilisé par une autre installation (${DeviceLease.short_(out.other.install)}" +
                        "${out.minutesAgo} min) : rien écrit"
                )
                throw NasException(NasResult.Failed("name taken", -7))
            }
            is DeviceLease.Outcome.Lost -> {
                // Une autre installation a pris le nom pendant la passe.
                val other = out.other
                if (other != null) remember(other, 0L, dest, base.name)
                NasLog.w("appareils",
                    "${base.name} » pris par une autre installation pendant la passe : rien écrit")
                throw NasException(NasResult.Failed("name taken", -7))
            }
            is DeviceLease.Outcome.WriteFailed -> {
                oncePerDay("lease_write_$dest") {
                    NasLog.w(
                        "appareils",
                        "Registre des appareils pas écrit (${destLabel(dest)}) : ${out.why}"
                    )
                }
                return false
            }
        }
    }

    /** Retient l'occupant du nom (bandeau), sauf si c'est cette installation. */
    private fun remember(other: DeviceEntry, minutesAgo: Long, dest: String, name: String) {
        if (other.install.isNotEmpty() && other.install != getInstallId()) {
            store.putStr(
                "name_taken",
                JSONObject()
                    .put("name", name).put("other", other.install).put("", minutesAgo)
                    .put("dest", dest)
                    .put("", System.currentTimeMillis())
                    .toString(),
            )
            store.revision.intValue++
        }
    }

    /** Le détail du bandeau « nom pris » (JSON), ou null. */
    fun nameTaken(): JSONObject? =
        store.str("name_taken").ifEmpty { null }?.let { runCatching { JSONObject(it) }.getOrNull() }

    /**
     * « Reprendre ici » : pose le jeton de reprise pour chaque destination,
     * efface le bandeau et relance une synchro.
     */
    fun resumeNameHere() {
        val d = nameTaken() ?: return
        val token = "${d.optString("other")}|${System.currentTimeMillis()}"
        // Compte principal puis chaque service en ligne.
        for (dest in listOf("") + store.settings().services.map { it.id }) {
            store.putStr("lease_resume_$dest", token)
        }
        store.putStr("name_taken", "")
        store.revision.intValue++
        NasLog.i("appareils", "« Reprendre ici » choisi pour le nom « ${d.optString("name")} » " +
            "(l'autre installation : ${DeviceLease.short_(d.optString("other"))}")
        clearProblem()
        host.syncNow()
    }

    /**
     * « Renommer » : laisse le nom à l'autre installation et relance une
     * synchro sous le nouveau nom.
     */
    fun renameAfterTaken(name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        val old = nameTaken()?.optString("name").orEmpty()
        store.deviceName = n
        store.putStr("name_taken", "")
        store.revision.intValue++
        NasLog.i("appareils", "$old » laissé à l'autre installation : " +
            "cet appareil s'appelle maintenant « $n")
        clearProblem()
        host.syncNow()
    }

    /** Appareils de l'utilisateur d'après le registre. */
    fun devicesOf(nas: NasClient, appRoot: List<String>): List<DeviceEntry> =
        DeviceLease.devicesOf(registry(nas, appRoot), store.settings().user)

    /** Les appareils connus : registre du NAS complété par ceux que l'hôte connaît. */
    fun registry(nas: NasClient, appRoot: List<String>): List<DeviceEntry> =
        DeviceRegistry.read(nas, appRoot, host.knownDevices(nas, appRoot), store.settings().user,
            host.otherAppWriters, store.deviceName)

    /**
     * Vérifie la disposition des dossiers d'une installation neuve, une
     * fois par dossier et destination. Renvoie le dossier à utiliser ;
     * lève [NasException] tant que la disposition attend une réponse.
     */
    fun ensureLayout(nas: NasClient, dest: String, folder: String, user: String): String {
        if (!ready) return folder
        val key = "layout_ok_$dest"
        if (store.deviceLocked || store.str("migrated_from_old") == "1" ||
            store.str(key) == folder) return folder
        return when (val d = Layout.check(nas, folder, user,
            host.userFolderLevel, host.deviceFolderMarkers)) {
            is Layout.Decision.Use -> {
                val path = Layout.path(d.folder)
                if (store.str("layout_ask").isNotEmpty()) store.putStr("layout_ask", "")   // question résolue
                setFolder(dest, path)
                store.putStr(key, path)
                NasLog.i("dossier",
                    if (d.joined) "Installation neuve : rejoint le dossier existant $path"
                    else "Installation neuve : dossier $path")
                path
            }
            is Layout.Decision.Ask -> {
                val q = JSONObject().put("dest", dest).put("folder", folder)
                    .put("proposal", Layout.path(d.proposal))
                    .put("doubts", JSONArray(d.doubts.map { it.name }))
                    .put("found", JSONArray(d.found))
                store.putStr("layout_ask", q.toString())
                NasLog.w("dossier", "Installation neuve : disposition du NAS pas claire " +
                    "(${d.found.joinToString(", ")}), rien n'est écrit avant ta réponse")
                throw NasException(NasResult.Failed("layout", -5))
            }
        }
    }

    /**
     * La question de disposition en attente, si le dossier réglé est
     * encore celui qu'elle a vu.
     */
    fun layoutQuestion(): JSONObject? {
        val raw = store.str("layout_ask").ifEmpty { null } ?: return null
        val q = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        return if (folderOf(q.optString("dest")) == q.optString("folder")) q else null
    }

    /** Réponse donnée : adopte le dossier proposé. */
    fun acceptLayout(q: JSONObject) {
        val dest = q.optString("dest")
        val path = q.optString("proposal")
        setFolder(dest, path)
        store.putStr("layout_ok_$dest", path)
        store.putStr("layout_ask", "")
        NasLog.i("dossier", "Installation neuve : dossier $path confirmé")
        host.syncNow()
    }

    private fun folderOf(dest: String): String? {
        val s = store.settings()
        return if (dest.isEmpty()) s.folder
        else s.services.firstOrNull { it.id == dest }?.folder
    }

    private fun setFolder(dest: String, path: String) {
        if (folderOf(dest) == path) return
        store.update { s ->
            if (dest.isEmpty()) s.copy(folder = path)
            else s.copy(services = s.services.map {
                if (it.id == dest) it.copy(folder = path) else it
            })
        }
    }

    /**
     * Notification unique par problème et clé ; pendant les heures de
     * calme, elle est mise de côté (voir [flushPending]).
     */
    fun notifyProblem(problem: Problem, key: String, title: String, text: String) {
        if (!ready || problem == Problem.NONE) return
        val entry = "${problem.name}:$key"
        if (store.str("notified") == entry) return
        val s = store.settings()
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        if (s.quietOn && QuietHours.inside(
                s.quietFrom, s.quietTo, now)) {
            store.putStr("pending_notice", listOf(problem.name, key, title, text).joinToString("\u0001"))
            return
        }
        post(entry, title, text, silent = s.silent)
    }

    /** Poste la notification mise de côté, une fois les heures de calme passées. */
    fun flushPending() {
        if (!ready) return
        val raw = store.str("pending_notice").ifEmpty { null } ?: return
        val p = raw.split("\u0001")
        val s = store.settings()
        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        if (s.quietOn && QuietHours.inside(s.quietFrom, s.quietTo, now)) return
        store.putStr("pending_notice", "")
        if (p.size == 4) post("${p[0]}:${p[1]}", p[2], p[3], silent = s.silent)
    }

    /**
     * Notification d'un problème : titre = nom de l'app, texte localisé
     * par l'hôte. Les autres problèmes ne notifient pas.
     */
    fun notifyFor(problem: Problem, key: String = "") {
        val res = when (problem) {
            Problem.AUTH -> R.string.ns_n_auth
            Problem.CERT -> R.string.ns_n_cert_unknown
            Problem.CERT_CHANGED -> R.string.ns_n_cert
            Problem.FULL -> R.string.ns_n_full
            Problem.UPDATE -> R.string.ns_n_update
            Problem.FORMAT -> R.string.ns_n_format
            Problem.LAYOUT -> R.string.ns_n_layout
            Problem.NAME_TAKEN -> R.string.ns_n_name
            else -> return
        }
        notifyProblem(problem, key, host.appName, host.localized(app).getString(res))
    }

    private fun post(id: String, title: String, text: String, silent: Boolean) {
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        val channel = if (silent) CH_SILENT else CH
        runCatching {
            nm.createNotificationChannel(
                NotificationChannel(
                    channel, host.localized(app).getString(R.string.ns_notif_channel),
                    if (silent) NotificationManager.IMPORTANCE_MIN
                    else NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
            // Taper la notification = ouvrir l'écran choisi selon le
            // problème (encodé dans l'id : « OTHER:<origine> »).
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?.apply {
                    putExtra(EXTRA_OPEN, openOf(id))
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            val pi = intent?.let {
                PendingIntent.getActivity(
                    app, 4711, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            val notif = NotificationCompat.Builder(app, channel)
                .setSmallIcon(host.notificationIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .apply { pi?.let { setContentIntent(it) } }
                .build()
            nm.notify(4711, notif)
            store.putStr("notified", id)
        }.onFailure {
            NasLog.w("notif", "Notification impossible : ${it.javaClass.simpleName}")
        }
    }

    /**
     * Écran à ouvrir d'après l'id de notification : « OTHER:<origine> »
     * → l'origine ; tout le reste → "sync" (l'accueil).
     */
    fun openOf(id: String): String {
        val parts = id.split(':')
        return if (parts.getOrNull(0) == "OTHER") parts.getOrNull(1).orEmpty().ifEmpty { "sync" }
        else "sync"
    }

    fun clearProblem() {
        if (ready) store.putStr("notified", "")
    }

    lateinit var app: Context
        private set
    lateinit var store: NasStore
        private set
    lateinit var backups: Backups
        private set
    val ready get() = ::store.isInitialized
    lateinit var host: SyncHost
        private set
}
