package com.example.pitbox

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors

/** Journal de l'app — un fichier par jour (`logs/AAAA-MM-JJ.log`), écrit sur un thread unique
 *  en arrière-plan. Conservation [KEEP_DAYS] jours.
 *
 *  Une ligne n'est écrite que si le niveau minimal de son type ne dépasse pas le niveau courant
 *  (2 par défaut). */
object RunLog {

    private const val DAY_MS = 86_400_000L

    lateinit var dir: File
        private set
    const val KEEP_DAYS = 30L

    /**
     * xxx adds the zone offset, as in +02:00.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm:ssxxx")
    private val lock = Any()
    private val exec = Executors.newSingleThreadExecutor()

    /** Les derniers avertissements et erreurs (10 au plus), le plus récent en tête. */
    private val recent = ConcurrentLinkedDeque<String>()
    fun lastProblems(): List<String> = recent.toList().reversed()

    /** Instant du dernier avertissement / erreur (0 = aucun). */
    val lastWarnAt: MutableLongState = mutableLongStateOf(0L)
    val lastErrorAt: MutableLongState = mutableLongStateOf(0L)

    /** Les types de ligne et le niveau minimal à partir duquel chacun est écrit. */
    enum class Lv(val label: String, val minLevel: Int) {
        WARN("AVERT", 1),
        ERROR("ERREUR", 1),
        INFO("INFO", 2),
        DETAIL("DETAIL", 3),
        /** Une mesure de mémoire vive — placée au niveau DETAIL. */
        MEM("MEMOIRE", 3),
        TRACE("TRACE", 4);
        companion object { fun of(label: String) = entries.firstOrNull { it.label == label } }
    }

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "logs").apply { mkdirs() }
        exec.execute { purge() }
    }

    /** Le niveau effectif, ramené à 2 après 24 h s'il a été changé. */
    fun level(): Int {
        val v = Prefs.logLevel
        if (v != 2 && System.currentTimeMillis() - Prefs.logLevelAt > DAY_MS) {
            // Reset before writing, because write() calls level() again.
            Prefs.logLevel = 2
            write(Lv.INFO, "journal", "Retour automatique au niveau 2 après 24 h")
            return 2
        }
        return v
    }

    fun w(tag: String, msg: String) = write(Lv.WARN, tag, msg)
    fun e(tag: String, msg: String, t: Throwable? = null) {
        val full = if (t == null) msg else "$msg : ${t::class.java.simpleName} : ${t.message}"
        write(Lv.ERROR, tag, full)
    }
    /** Au niveau 2. */
    fun i(tag: String, msg: String) = write(Lv.INFO, tag, msg)
    fun d(tag: String, msg: String) = write(Lv.DETAIL, tag, msg)
    /** Au niveau 4. */
    fun t(tag: String, msg: String) = write(Lv.TRACE, tag, msg)
    /** Une mesure de mémoire vive. */
    fun mem(tag: String, where: String) {
        val (used, max) = memMb()
        write(Lv.MEM, tag, "$where : mémoire $used / $max Mo")
    }

    /** Mémoire vive de l'app : utilisée / maximale allouable, en Mo. */
    fun memMb(): Pair<Long, Long> {
        val rt = Runtime.getRuntime()
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) to rt.maxMemory() / (1024 * 1024)
    }

    private fun write(lv: Lv, tag: String, msg: String) {
        // Lines logged before init() are dropped, not queued.
        if (!::dir.isInitialized) return
        // Level 0 drops even WARN and ERROR. Then lastWarnAt, lastErrorAt and recent are not
        // updated.
        if (lv.minLevel > level()) return
        val line = format(lv, tag, msg)
        if (lv == Lv.WARN) lastWarnAt.longValue = System.currentTimeMillis()
        if (lv == Lv.ERROR) lastErrorAt.longValue = System.currentTimeMillis()
        if (lv == Lv.ERROR || lv == Lv.WARN) {
            recent.addLast(line)
            // Keeps the 10 newest. The deque holds the oldest first, so lastProblems() reverses
            // it.
            while (recent.size > 10) recent.pollFirst()
        }
        exec.execute { append(LocalDate.now(), line) }
    }

    private fun format(lv: Lv, tag: String, msg: String): String =
        line(ZonedDateTime.now(), lv, tag, msg)

    /** Une ligne de journal : heure, type, étiquette, message (lignes suivantes indentées). */
    fun line(at: ZonedDateTime, lv: Lv, tag: String, msg: String): String =
        "${at.format(timeFmt)}  ${lv.label} [$tag] ${msg.replace("\n", "\n    ")}"

    /**
     * The lock keeps exec and the crash handler from interleaving appends to the same file.
     */
    private fun append(day: LocalDate, line: String) = synchronized(lock) {
        try { fileFor(day).appendText(line + "\n") } catch (_: Exception) {}
    }

    fun fileFor(day: LocalDate) = File(dir, "$day.log")

    /** Les jours qui ont un journal, le plus récent d'abord. */
    fun days(): List<LocalDate> =
        (dir.listFiles() ?: emptyArray())
            .mapNotNull { runCatching { LocalDate.parse(it.name.removeSuffix(".log")) }.getOrNull() }
            .sortedDescending()

    /** Supprime les journaux plus anciens que KEEP_DAYS. */
    fun purge() {
        val cutoff = LocalDate.now().minusDays(KEEP_DAYS)
        (dir.listFiles() ?: return).forEach { f ->
            val d = runCatching { LocalDate.parse(f.name.removeSuffix(".log")) }.getOrNull()
            // A file dated exactly KEEP_DAYS ago is kept, so up to 31 files remain, today
            // included. Names that are not dates are never deleted.
            if (d != null && d.isBefore(cutoff)) f.delete()
        }
    }

    /** Raison de la dernière fermeture de l'app, consignée par Android. Chaque fermeture n'est
     *  écrite qu'une fois (horodatage retenu en Prefs). */
    fun lastExit(ctx: Context) {
        if (Build.VERSION.SDK_INT < 30) return
        val am = ctx.getSystemService(ActivityManager::class.java) ?: return
        // A null package, pid 0 and max 1 ask for only this app's most recent exit.
        val ex = am.getHistoricalProcessExitReasons(null, 0, 1).firstOrNull() ?: return
        val seen = Prefs.sp.getLong("last_exit_seen", 0L)
        if (ex.timestamp <= seen) return
        // The timestamp is stored before writing, so each exit is logged at most once, even if the
        // write is filtered out.
        Prefs.sp.edit().putLong("last_exit_seen", ex.timestamp).apply()
        val quand = Instant.ofEpochMilli(ex.timestamp).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM HH:mm:ssxxx"))
        val cause = exitName(ex.reason)
        if (cause == null) {
            // fermeture sans problème : consignée au niveau INFO si la raison est connue
            val calme = quietExitName(ex.reason) ?: return
            write(Lv.INFO, "app",
                "Fermeture précédente à $quand : $calme, ${importanceName(ex.importance)}")
            return
        }
        // pss and rss are in kB, so 307200 gives 300 Mo. The larger one is used because either may
        // be 0.
        val mb = maxOf(ex.pss, ex.rss) / 1024
        // Must follow the exitName test: REASON_LOW_MEMORY also has a label there, but a kill at
        // importance 400 or more is logged as INFO rather than ERROR.
        if (backgroundMemoryKill(ex.reason, ex.importance)) {
            // fermeture par Android pour la mémoire en arrière-plan : ce n'est pas un plantage
            write(Lv.INFO, "app", "PitBox fermée en arrière-plan à $quand par Android " +
                "pour libérer de la mémoire (normal)" + if (mb > 0) ", $mb Mo" else "")
            return
        }
        write(Lv.ERROR, "plantage", "Arrêt brutal à $quand : $cause" +
            (ex.description?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "") +
            ", ${importanceName(ex.importance)}" + if (mb > 0) ", mémoire $mb Mo" else "")
    }

    /** Fermetures sans problème, avec leur libellé ; null pour les autres raisons. */
    fun quietExitName(reason: Int): String? = when (reason) {
        10 -> "fermée par l'utilisateur (souvent glissée hors des applis récentes)"
        11 -> "arrêt forcé (Paramètres)"
        13 -> "autre raison du système"
        14 -> "gelée par le système"
        15 -> "changement d'état de l'appli (par ex. une entrée de l'icône éteinte)"
        16 -> "mise à jour de l'appli"
        else -> null
    }

    /** Arrêt pour manque de mémoire d'une appli en arrière-plan (importance ≥ 400). */
    fun backgroundMemoryKill(reason: Int, importance: Int): Boolean =
        reason == ApplicationExitInfo.REASON_LOW_MEMORY && importance >= 400

    /** Importance du processus à l'arrêt, en français. */
    fun importanceName(importance: Int): String = when {
        // These bounds follow the RunningAppProcessInfo importance values: 100 foreground, 125
        // foreground service, 200 and 230 visible and perceptible, 400 cached.
        importance <= 100 -> "à l'écran"
        importance <= 125 -> "en service au premier plan (session, copie)"
        importance <= 230 -> "visible"
        importance < 400 -> "service en arrière-plan"
        else -> "en arrière-plan"
    }

    fun exitName(reason: Int): String? = when (reason) {
        ApplicationExitInfo.REASON_LOW_MEMORY -> "manque de mémoire (coupée par le système)"
        ApplicationExitInfo.REASON_ANR -> "appli figée (ANR)"
        ApplicationExitInfo.REASON_SIGNALED -> "signal du système"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "plantage du code natif (souvent le codec vidéo ou la caméra)"
        ApplicationExitInfo.REASON_CRASH -> "plantage"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "trop de ressources utilisées"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "erreur au démarrage"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dépendance arrêtée"
        else -> null
    }

    /** Consigne les exceptions non rattrapées, puis passe la main au gestionnaire précédent. */
    fun installCrashHandler() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                Prefs.markCrash()
                val (m, max) = memMb()
                val sb = StringBuilder()
                sb.append("${e::class.java.simpleName} : ${e.message} (fil ${t.name}, mémoire $m / $max Mo)")
                // Only the first 14 frames are kept. For the cause, only its class and message are
                // logged.
                e.stackTrace.take(14).forEach { sb.append("\nat ").append(it) }
                e.cause?.let { c -> sb.append("\ncause : ${c::class.java.simpleName} : ${c.message}") }
                val day = LocalDate.now()
                val line = format(Lv.ERROR, "plantage", sb.toString())
                // Written on the crashing thread, not through exec, because the process may end
                // before a queued task runs. If init never ran, the exception is swallowed and
                // nothing is written.
                append(day, line)
            }
            // Called even when logging failed, so the platform's usual crash handling still
            // happens.
            previous?.uncaughtException(t, e)
        }
    }
}
