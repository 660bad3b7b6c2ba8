package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Date de validité de la version : date de création + 90 jours, fin de journée (heure de Suisse).
 * L'heure retenue ne décroît jamais (max vu mémorisé), la date du serveur s'y ajoute.
 */
object Expiry {
    const val DAYS = 90L
    const val WARN_DAYS = 14
    private val ZONE: ZoneId = ZoneId.of("Europe/Zurich")
    private val FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    val end: Long? = deadline("29.11.2026 07:34 +01:00")

    val state = mutableStateOf("ok") // "ok" | "warn" | "over"
    val left = mutableIntStateOf(Int.MAX_VALUE)
    private val nowSeen = mutableLongStateOf(0L)

    /**
     * Fin de validité calculée depuis la date de création (« dd.MM.yyyy HH:mm », avec ou sans
     * décalage horaire) : jour de création + [DAYS], à la dernière seconde du jour. null si illisible.
     */
    fun deadline(built: String): Long? = runCatching {
        val s = built.trim()
        // "dd.MM.yyyy HH:mm" is exactly 16 characters, so anything longer is read as carrying an
        // offset. That time is moved to Swiss time before its date is taken.
        val build = if (s.length > 16) {
            java.time.OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm xxx"))
                .atZoneSameInstant(ZONE).toLocalDateTime()
        } else java.time.LocalDateTime.parse(s, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        // LocalTime.MAX is 23:59:59.999999999 and toEpochMilli drops the nanoseconds, so the
        // result is the last millisecond of that Swiss day.
        build.toLocalDate().plusDays(DAYS).atTime(java.time.LocalTime.MAX)
            .atZone(ZONE).toInstant().toEpochMilli()
    }.getOrNull()

    /** Jamais décroissante : la plus grande de l'horloge, du max vu et de la date serveur. */
    fun trusted(now: Long, maxSeen: Long, server: Long?): Long {
        // Un max vu de plus d'un jour en avance sur le serveur est recalé sur la date du serveur.
        val seen = if (server != null && server > 0 && maxSeen > server + 24L * 3600 * 1000) server else maxSeen
        return maxOf(now, seen, server ?: 0L)
    }

    fun phase(deadline: Long?, now: Long): String = when {
        deadline == null -> "ok"
        // Strictly after the deadline: at the exact deadline millisecond daysLeft is 0, so the
        // phase is "warn", not "over".
        now > deadline -> "over"
        daysLeft(deadline, now) <= WARN_DAYS -> "warn"
        else -> "ok"
    }

    /**
     * Rounds up, so any part of a day counts as a whole day. If 86_400_001 ms are left,
     * (86_400_001 + 86_399_999) / 86_400_000 = 2 days.
     */
    fun daysLeft(deadline: Long, now: Long): Int =
        if (now >= deadline) 0 else ((deadline - now + DAY - 1) / DAY).toInt()

    fun dateText(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZONE).format(FMT)

    fun refresh(server: Long? = null) {
        // Without preferences the state is left as is: "ok", with Int.MAX_VALUE days left.
        val sp = runCatching { Prefs.sp }.getOrNull() ?: return
        val now = trusted(System.currentTimeMillis(), sp.getLong("exp_max_seen", 0L), server)
        // Storing the kept time means a later refresh never starts below it, so setting the device
        // clock back does not move the phase back.
        sp.edit().putLong("exp_max_seen", now).apply()
        nowSeen.longValue = now
        val e = end
        val s = phase(e, now)
        // Logs only when the phase changes, not on every refresh.
        if (s != state.value) RunLog.i("validite", when (e) {
            null -> "Pas de date de fin"
            else -> "Version valable jusqu'au ${dateText(e)} : $s"
        })
        state.value = s
        left.intValue = if (e == null) Int.MAX_VALUE else daysLeft(e, now)
    }

    val over: Boolean get() = state.value == "over"

    // Fenêtre de grâce : armée par un départ réussi, elle lève le blocage des modifications.
    @Volatile var grace = false

    /** Lecture seule une fois la version dépassée, sauf pendant la fenêtre de grâce. */
    fun writeBlocked(): Boolean {
        if (!over || grace) return false
        RunLog.w("validite", "Modification refusée : version dépassée (lecture seule)")
        tell(R.string.exp_locked_toast)
        return true
    }

    /** Refuse le départ si la version est dépassée ; sinon ouvre la fenêtre de grâce. */
    fun startBlocked(): Boolean {
        if (over) {
            RunLog.w("validite", "Départ refusé : version dépassée")
            tell(R.string.exp_start_refused)
            return true
        }
        grace = true
        return false
    }

    // Au plus un toast toutes les 3 secondes.
    @Volatile private var lastToast = 0L
    private fun tell(res: Int) {
        val now = System.currentTimeMillis()
        // lastToast is set before the context check, so a toast dropped for lack of a context
        // still blocks the next 3 seconds.
        if (now - lastToast < 3_000) return
        lastToast = now
        val ctx = runCatching { PitBoxApp.instance }.getOrNull() ?: return
        // Posted to the main looper so that callers on any thread can show a toast.
        android.os.Handler(android.os.Looper.getMainLooper())
            .post { android.widget.Toast.makeText(ctx, ctx.getString(res), android.widget.Toast.LENGTH_LONG).show() }
    }

    /** Clé du jour calculée sur l'heure de Suisse. */
    fun dayKey(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZONE).toLocalDate().toString()

    /** Rappel quotidien : au plus un avertissement par jour en phase "warn". */
    fun remindToday(): Boolean =
        state.value == "warn" && Prefs.str("exp_reminded") != dayKey(nowSeen.longValue)

    /** Note le jour du rappel. */
    fun reminded() {
        // The day comes from the kept time, not the device clock, and is the epoch day until
        // refresh has run.
        Prefs.sp.edit().putString("exp_reminded", dayKey(nowSeen.longValue)).apply()
    }

    private const val DAY = 86_400_000L
}

/** Bandeau d'état de validité, avec rappel quotidien en phase "warn". */
@Composable
fun ExpiryBanner() {
    val st = Expiry.state.value
    val end = Expiry.end ?: return
    if (st == "ok") return
    val ctx = LocalContext.current
    PCard {
        if (st == "over")
            GommeMsg(stringResource(R.string.exp_over, Expiry.dateText(end)), Mood.ERROR)
        else
            GommeMsg(stringResource(R.string.exp_warn, Expiry.dateText(end), Expiry.left.intValue), Mood.CALM)
        if (AppUpdate.found.value == null) {
            PSecondaryButton(stringResource(R.string.exp_check), { AppUpdate.check(ctx, false) },
                Modifier.fillMaxWidth())
        }
    }
    // Read once when the banner enters composition. OK and dismiss both record the day, so the
    // dialog appears at most once that day.
    var ask by remember { mutableStateOf(Expiry.remindToday()) }
    if (ask) {
        AlertDialog(
            onDismissRequest = { Expiry.reminded(); ask = false },
            confirmButton = { TextButton(onClick = { Expiry.reminded(); ask = false }) { Text("OK") } },
            title = { Text(stringResource(R.string.exp_remind_title)) },
            text = {
                GommeMsg(stringResource(R.string.exp_warn, Expiry.dateText(end), Expiry.left.intValue),
                    Mood.CALM)
            },
        )
    }
}

/** Ligne « valable jusqu'au … » (null si pas de date). */
@Composable
fun expiryLine(): String? = Expiry.end?.let {
    stringResource(R.string.exp_valid_until, Expiry.dateText(it))
}
