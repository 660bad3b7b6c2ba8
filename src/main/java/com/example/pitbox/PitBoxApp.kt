package com.example.pitbox

import android.app.Application
import android.content.Context
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.settings.PitBoxMigration

class PitBoxApp : Application() {

    /**
     * Holds the legacy nas_cert captured inside the migration callback, so it can be written once
     * Nas.install has returned.
     */
    private var pendingWhole: String? = null

    override fun onCreate() {
        super.onCreate()
        // Set first: text() and anything reaching PitBoxApp.instance would throw until this
        // assignment runs.
        instance = this
        Prefs.init(this)
        CircuitShare.load()
        // The corners' Compose state is made here on the main thread: made first by a worker (a video's
        // calage), it is newer than the snapshot the screen reads it in.
        CircuitCorners.tick
        RunLog.init(this)
        Prefs.migrateBetaOn()
        Expiry.refresh()
        RunLog.installCrashHandler()
        Repo.init(this)
        // Failures here are swallowed so one optional feature cannot stop the rest of startup.
        try { DevMode.load() } catch (_: Throwable) { }
        try { DashFps.start(this) } catch (_: Throwable) { }
        try { FriendDays.load(this) } catch (_: Throwable) { }
        SessionTimer.init(this)
        try { HrStore.migrate(this) } catch (e: Exception) {
            RunLog.w("cardio", "Reprise des mesures cardio : ${e.javaClass.simpleName}")
        }
        try { CarSpecs.applyStart() } catch (e: Exception) {
            RunLog.w("garage", "Fiche technique de départ : ${e.javaClass.simpleName}")
        }
        RunLog.i("app", "Démarrage de PitBox (version du 29.11.2026 07:34 +01:00)")
        installNasSync()
        try { RunLog.lastExit(this) } catch (_: Throwable) { }
        Notifier.createChannels(this)
        PressureAlert.createChannel(this)
        PressureAlert.schedule(this)
        try { IconMood.schedule(this) } catch (e: Exception) {
            RunLog.w("icone", "Changement d'icône en arrière-plan non programmé : ${e.javaClass.simpleName}")
        }
        try { CtekBg.schedule(this, "démarrage de PitBox") } catch (e: Exception) {
            RunLog.w("ctek", "Lecture en arrière-plan non programmée : ${e.javaClass.simpleName}")
        }
        try { PlanAlarms.schedule(this) } catch (e: Exception) {
            RunLog.w("planning", "Rappels non programmés : ${e.javaClass.simpleName}")
        }
        NetWatch.register(this)
        // Une installation déjà configurée est considérée comme ayant déjà récupéré le fichier partagé.
        if (!Prefs.sp.contains("shared_pulled")) {
            Prefs.sp.edit().putBoolean("shared_pulled", Prefs.wizardDone).apply()
        }
        // Periodic sync is scheduled only after setup is finished and a NAS is configured.
        if (Prefs.wizardDone && Prefs.nasConfigured) {
            SyncScheduler.schedulePeriodic(this)
        }
        if (Prefs.wizardDone) {
            try { UpdateNotify.schedule(this) } catch (_: Throwable) { }
        }
        if (Prefs.wizardDone) {
            try { AppUpdate.checkOnResume(this) } catch (_: Throwable) { }
        }
    }

    /**
     * Branche le journal du module NAS sur [RunLog] et installe la synchro, avec la reprise des anciens
     * réglages NAS. Gardée : un module de sauvegarde défaillant ne doit pas empêcher PitBox de démarrer.
     */
    private fun installNasSync() {
        NasLog.sink = object : NasLog.Sink {
            override fun log(level: Char, tag: String, msg: String, t: Throwable?) {
                // Any level other than W, I, D or T, including 'E', is logged as an error, and
                // only that branch passes the throwable on.
                when (level) {
                    'W' -> RunLog.w(tag, msg)
                    'I' -> RunLog.i(tag, msg)
                    'D' -> RunLog.d(tag, msg)
                    'T' -> RunLog.t(tag, msg)
                    else -> RunLog.e(tag, msg, t)
                }
            }
        }
        try {
            Nas.install(this, PitBoxHost, SyncWorker::class.java) {
                val old = Prefs.legacyNasMap()
                // Rien à reprendre si ni l'adresse ni le nom d'appareil n'étaient renseignés.
                if ((old["nas_url1"] ?: "") == "" && (old["device_name"] ?: "") == "") null
                else {
                    val m = PitBoxMigration.run(old)
                    (old["nas_cert"] as? String)?.takeIf { it.isNotEmpty() }?.let { pendingWhole = it }
                    m
                }
            }
            // Only fills cert_whole when the store has none, so a certificate already saved there
            // is never replaced by the legacy one.
            pendingWhole?.let { if (Nas.store.str("cert_whole").isEmpty()) Nas.store.putStr("cert_whole", it) }
        } catch (e: Exception) {
            RunLog.e("migration", "Module de sauvegarde pas démarré", e)
        }
    }

    companion object {
        /**
         * Accessing this before onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: PitBoxApp ; private set
        // Scope longue durée de l'app.
        val scope = kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)

        // Contexte localisé pour les chaînes résolues hors d'un Context d'UI.
        fun text(): Context = AppLocale.wrap(instance)
    }
}
