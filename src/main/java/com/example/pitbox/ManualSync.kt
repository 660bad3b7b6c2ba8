package com.example.pitbox

import android.content.Context
import ch.quavivia.nassync.Nas

/**
 * Sauvegarde demandée à la main : relance la synchro mise en pause et, si le
 * cran réglé exclut les données mobiles alors qu'on y est, demande d'abord
 * l'accord pour cette fois.
 */
object ManualSync {

    fun request(ctx: Context) {
        val app = ctx.applicationContext
        // A manual request lifts the pause for good, not just for this run.
        if (Prefs.syncPaused) Prefs.syncPaused = false
        val net = ch.quavivia.nassync.policy.NetState.facts(app)
        val cran = Nas.store.settings().effectiveLevel
        if (ch.quavivia.nassync.policy.SyncLevel
                .askMobile(cran, net, Prefs.cloudConfigured)) {
            RunLog.i("sauvegarde", "Données mobiles avec un cran qui les exclut : question posée")
            // go only runs in the callback, so declining means nothing is started. forceMetered
            // applies to this run only.
            ch.quavivia.nassync.status.ManualReport.ask {
                RunLog.i("sauvegarde", "Sauvegarde en données mobiles acceptée (cette fois seulement)")
                go(app, forceMetered = true)
            }
            return
        }
        go(app, forceMetered = false)
    }

    private fun go(app: Context, forceMetered: Boolean) {
        // The report is started before scheduling, and videos are also kicked as urgent.
        ch.quavivia.nassync.status.ManualReport.start()
        SyncScheduler.runNow(app, manual = true, force = forceMetered)
        VideoNas.kick(app, manual = true)
    }
}
