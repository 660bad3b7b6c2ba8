/*
 * Checks for app updates in the background, tells the user about them and shows their news. A
 * periodic WorkManager job runs UpdateCheckWorker. notify posts a notification for each new
 * version, and tapping it sends an intent carrying EXTRA_NEWS back to MainActivity. fromIntent
 * turns that extra into show = true, and UpdateNewsHost reads that flag to draw the dialog, along
 * with AppUpdate's found, state and news values. bgLine builds the log text from one check's
 * results.
 */
package com.example.pitbox

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

@Composable
fun UpdateNewsHost() {
    // Reading show.value here makes the function recompose when the flag changes. While it is
    // false, nothing is drawn.
    if (!UpdateNotify.show.value) return
    val ctx = LocalContext.current
    // lot is the first element of AppUpdate.found, and is null when found is null. It decides the
    // title, the gift row, the text and whether there is a download button.
    val lot = AppUpdate.found.value?.first
    // close only clears the shared flag. The dialog goes away on the next recomposition, because
    // the check above returns early.
    fun close() { UpdateNotify.show.value = false }

    AlertDialog(
        onDismissRequest = { close() },
        title = { Text(if (lot != null) stringResource(R.string.upd_news_title, lot) else stringResource(R.string.upd_news_title_none)) },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (lot != null) {
                    Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Gomme(Mood.GIFT, Modifier.width(72.dp), 64.dp)
                        Text(stringResource(R.string.upd_news_gomme), Modifier.weight(1f).padding(start = 8.dp), style = MaterialTheme.typography.titleSmall)
                    }
                }
                // The cases are tried in order. With no lot and state "check", the text says a
                // search is running. With no lot and any other state, it says the app is up to
                // date. With a lot, it shows the fetched news, or a fallback string if the news is
                // blank.
                val txt = when {
                    lot == null && AppUpdate.state.value == "check" ->
                        stringResource(R.string.upd_news_searching)
                    lot == null ->
                        stringResource(R.string.upd_news_uptodate)
                    AppUpdate.news.value.isNotBlank() ->
                        AppUpdate.news.value
                    else ->
                        stringResource(R.string.upd_news_empty)
                }
                Text(txt)
            }
        },
        confirmButton = {
            if (lot != null) {
                // The dialog is closed first, then AppUpdate.download starts with the context
                // captured from the composition.
                TextButton(onClick = {
                    close()
                    AppUpdate.download(ctx)
                }) {
        }
            }
        },
        dismissButton = {
            TextButton(onClick = { close() }) {
            }
        }
    )
}

/**
 * The update's messages: the background check (UpdateCheckWorker), its notification, whose tap
 * opens the news dialog (UpdateNewsHost), and its run log line.
 */
object UpdateNotify {
    /** The news dialog is open. */
    val show = mutableStateOf(false)

    /** Extra of the notification's tap: open the news. */
    const val EXTRA_NEWS = "upd_news"
    /**
     * Scheduling and cancelling both use this unique name, so they act on the same job.
     */
    private const val WORK = "update_check"
    private const val EVERY_H = 12L

    /** Schedules the background check, or cancels it in economy mode. */
    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        // In economy mode, the job is cancelled and nothing is enqueued. A later call made while
        // Eco is off enqueues it again.
        if (Eco.on) { wm.cancelUniqueWork(WORK); return }
        // UPDATE keeps the cadence of a check already scheduled.
        wm.enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<UpdateCheckWorker>(EVERY_H, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }

    /** Intents for the update: the installer's answer, and the notification's tap (opens the news). */
    fun fromIntent(act: Activity, intent: Intent) {
        // The installer's answer is handled for every intent, before the news extra is looked at.
        AppUpdate.installStatus(act, intent)
        if (intent.getBooleanExtra(EXTRA_NEWS, false)) {
            // The extra is removed so that handling this same Intent object again does not reopen
            // the dialog.
            intent.removeExtra(EXTRA_NEWS)
            show.value = true
        }
    }

    /** Notifies version [nv], once per version; returns the outcome for the log line. */
    fun notify(ctx: Context, nv: String): String {
        // nv is stored only after a post succeeds. If notifications are turned off or the post is
        // refused, the same version is offered again on the next check.
        if (Prefs.str("upd_notified") == nv) return "déjà signalée"
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return "notifications coupées"
        // The title and text come from the wrapped context s, while the builder and the
        // PendingIntent use ctx.
        val s = AppLocale.wrap(ctx)
        // FLAG_UPDATE_CURRENT puts the new extras into any existing PendingIntent with this
        // request code. SINGLE_TOP with CLEAR_TOP hands the tap to an existing MainActivity
        // instead of stacking a new one.
        val open = PendingIntent.getActivity(ctx, 13,
            Intent(ctx, MainActivity::class.java).putExtra(EXTRA_NEWS, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The notification goes on the Notifier.CH_SYNC channel, and auto-cancel removes it once
        // tapped.
        val n = NotificationCompat.Builder(ctx, Notifier.CH_SYNC)
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(s.getString(R.string.upd_notif_title, nv))
            .setContentText(s.getString(R.string.upd_notif_text))
            .setAutoCancel(true).setContentIntent(open).build()
        // A SecurityException from posting becomes an outcome string for the log, and nothing is
        // recorded.
        return try {
            // Every post uses the same id, so a newer version's notification replaces the older
            // one. If the service is null, the post is skipped but nv is still stored.
            ctx.getSystemService(NotificationManager::class.java)?.notify(1400, n)
            Prefs.putStr("upd_notified", nv)
            "signalée"
        } catch (_: SecurityException) {
            "notification refusée"
        }
    }

    /** Run log line of one background check. */
    fun bgLine(hhmm: String, fetched: Boolean, betaLot: String, betaOn: Boolean, nv: String, outcome: String): String =
        "Vérification de $hhmm en arrière-plan : " +
            (if (fetched) "site joint" else "site pas joint") +
            ", bêta " + (if (betaOn) "allumée" else "coupée") +
            (if (betaLot.isNotEmpty()) " (bêta du site : $betaLot)" else "") +
            (if (nv.isNotEmpty()) ", version $nv" else "") +
            " → $outcome"
}
