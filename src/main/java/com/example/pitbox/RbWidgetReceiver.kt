package com.example.pitbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Actions du widget : recalage et abandon de la dérive. */
class RbWidgetReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Unknown actions are ignored.
        when (i.action) {
            ACTION_CAL -> {
                // Sans RaceBox connectée, rien à recaler : on le journalise.
                if (RaceBoxBle.state.value == "connected") RbRecorder.calibrate()
                else RunLog.i("rbble", "Calibrage demandé par le widget : RaceBox non connectée")
            }
            // Unlike calibration, dropping the drift does not require a connected RaceBox.
            ACTION_IGNORE -> RbRecorder.ignoreDrift()
        }
    }

    companion object {
        const val ACTION_CAL = "com.example.pitbox.RB_CALIBRATE"

        /** Déclenche [RbRecorder.ignoreDrift]. */
        const val ACTION_IGNORE = "com.example.pitbox.RB_IGNORE"
    }
}
