package com.example.pitbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fin du chrono : notifie si la session est terminée, puis actualise les widgets. */
class TimerReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // id de session courant, à défaut celui enregistré dans les prefs
        val sid = SessionTimer.sessionId
            .ifEmpty { ctx.getSharedPreferences("pitbox_timer", Context.MODE_PRIVATE).getString("session", "") }
            .orEmpty()
        // Only a finished session notifies; widgets refresh on every broadcast, and a missing
        // session id becomes an empty string.
        if (SessionTimer.finished(ctx)) Notifier.timerDone(ctx, sid)
        HomeWidgets.updateAll(ctx)
    }
}
