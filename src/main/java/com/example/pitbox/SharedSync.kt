/*
 * Groups the app's sync triggers. dataChanged starts a shared sync run, and appOpened fires a
 * throttled set of start-up jobs.
 */
package com.example.pitbox

import ch.quavivia.nassync.work.Triggers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Gemeinsame Sync-Auslöser (NAS). */
object SharedSync {
    fun dataChanged() = SyncScheduler.runShared(PitBoxApp.instance)

    /**
     * Start time of the last accepted appOpened call. At 0 the first call always passes the
     * throttle.
     */
    private var lastOpen = 0L
    private var pending: Job? = null
    fun appOpened() {
        val now = System.currentTimeMillis()
        // A call at t+30 s after an accepted one at t returns here, while one at t+61 s runs.
        if (now - lastOpen < 60_000L) return // höchstens einmal pro Minute
        lastOpen = now
        // The NAS trigger needs a finished wizard, a configured NAS and an unpaused sync. The
        // calls after it run regardless.
        if (Prefs.wizardDone && Prefs.nasConfigured && !Prefs.syncPaused)
            Triggers.appOpened(PitBoxApp.instance)
        VideoNas.cleanOnce(PitBoxApp.instance)
        // Lokaler Dateisystem-Scan auf IO; Fehler werden verworfen.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            runCatching { DayFiles.runLocal(PitBoxApp.instance) }
        }
        VideoNas.kick(PitBoxApp.instance)
        FriendsOnline.checkSoon(PitBoxApp.instance)
        CircuitShare.hello(PitBoxApp.instance)
        Stand.check(PitBoxApp.instance)
    }
}
