/*
 * Holds the app in the foreground behind an ongoing notification, with no binding. Each start
 * command builds a notification that reopens MainActivity, then promotes the service as a
 * connected-device service, adding the location type only when phone location permission is
 * granted. If promotion fails, it logs and stops itself.
 */
package com.example.pitbox

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class RbRecordService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val t = AppLocale.wrap(this)
        // FLAG_SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a
        // copy.
        val open = PendingIntent.getActivity(
            this, 16,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(this, "sync")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(t.getString(R.string.rbr_notif_title))
            .setContentText(t.getString(R.string.rbr_notif_text))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        try {
            // Type `location` seulement si la permission de position est accordée.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                if (PhoneGps.granted(this)) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            // The notification id is constant, so repeated start commands replace the same
            // notification.
            ServiceCompat.startForeground(this, 1402, n, type)
        } catch (e: Exception) {
            // Passage au premier plan refusé : on le journalise et on s'arrête.
            RunLog.w("rbble", "Notification d'enregistrement impossible : " + e.javaClass.simpleName)
            stopSelf()
        }
        // If the system kills the service, it is not recreated until a new start command arrives.
        return START_NOT_STICKY
    }
}
