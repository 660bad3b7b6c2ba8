package com.example.pitbox

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Icône de l'appli qui suit l'humeur de la gomme. Chaque image est une entrée
 * du manifeste (alias de lanceur), activée ou désactivée ici.
 */
object IconMood {
    /** Les humeurs possibles de l'icône. */
    val MOODS = listOf("calm", "worry", "flat", "happy", "sleep")
    /**
     * Variantes par humeur. La première reprend le nom de l'humeur, les autres
     * proposent la même humeur avec un petit détail de plus.
     */
    val VARIANTS: Map<String, List<String>> = mapOf(
        "happy" to listOf("happy", "happy_a", "happy_b", "happy_c", "happy_d"),
        "calm" to listOf("calm", "calm_a", "calm_b", "calm_c", "calm_d"),
        "worry" to listOf("worry", "worry_a", "worry_b", "worry_c", "worry_d"),
        "flat" to listOf("flat", "flat_a", "flat_b", "flat_c", "flat_d"),
        "sleep" to listOf("sleep")
    )
    /** Toutes les entrées possibles (l'icône d'origine et les variantes). */
    val ALL = listOf(DEFAULT) + VARIANTS.values.flatten()
    /** Heures (locales) auxquelles l'icône est réévaluée. */
    val AMBIENT_HOURS = listOf(0, 7, 12, 18, 22)
    /** Écart minimal entre deux variantes. */
    const val VARIANT_GAP_MS = 0L
    /** Délai minimal entre deux changements d'icône. */
    const val MIN_CHANGE_MS = 60_000L
    /** Travail courant, et ancien nom encore annulé à chaque planification. */
    const val WORK = "icon_mood_hours"
    const val OLD_WORK = "icon_mood"
    const val DEFAULT = "default"
    /** Vrai quand l'appli est au premier plan : on ne change pas l'icône sous ses yeux, sauf changement forcé. */
    @Volatile var foreground = false

    /**
     * Vrai si le dernier changement d'icône date de moins de [MIN_CHANGE_MS].
     * [lastAt] à 0 (jamais changé) ou trop ancien ne bloque pas.
     */
    fun tooSoon(now: Long, lastAt: Long): Boolean = (now - lastAt) in 0 until MIN_CHANGE_MS

    /** C'est l'heure de dormir ? De 22 h à 7 h. */
    fun night(hour: Int) = hour >= 22 || hour < 7

    /** La famille d'une icône : « happy_b » et « happy » sont le même bonheur. */
    fun family(icon: String) = icon.substringBefore('_')

    /**
     * Choix déterministe : l'humeur de base si la famille a changé, sinon la
     * variante suivante une fois [gap] écoulé, hors [busy].
     */
    fun choose(base: String, last: String, now: Long, lastAt: Long, gap: Long, busy: Boolean): String {
        if (family(last) != base) return base
        if (busy || now - lastAt < gap) return last
        val list = VARIANTS[base] ?: return last
        if (list.size < 2) return last
        // A name of the same family that is missing from the list gives indexOf -1, so the first
        // entry. After the last entry it wraps back to the first.
        return list[(list.indexOf(last) + 1) % list.size]
    }

    /**
     * Tire une variante sans revenir sur l'icône déjà visible. Avec [busy], on
     * garde l'icône actuelle, ou l'humeur de base si aucune n'est portée.
     */
    fun draw(base: String, last: String, busy: Boolean, rnd: (Int) -> Int): String {
        // While busy, the visible icon is kept. If nothing is stored yet or the original is shown,
        // the base mood is used instead.
        if (busy) return if (last.isNotEmpty() && last != DEFAULT) last else base
        // A base with no variant list, such as DEFAULT, draws only from itself.
        val list = VARIANTS[base] ?: listOf(base)
        val others = list.filter { it != last }
        // "sleep" has one entry. If it is already shown, last comes back and next() then returns
        // null.
        if (others.isEmpty()) return last
        // coerceIn keeps an out-of-range value from rnd inside the list.
        return others[rnd(others.size).coerceIn(0, others.size - 1)]
    }

    /** L'humeur montrée par l'icône pour une étape du widget. */
    fun iconFor(stage: GommeWidget.Stage): String = when (stage) {
        // There is no else branch, so adding a Stage value won't compile until it is mapped here.
        GommeWidget.Stage.ALL_SAFE -> "happy"
        GommeWidget.Stage.NIGHT -> "sleep"
        GommeWidget.Stage.FRESH, GommeWidget.Stage.EVENING -> "calm"
        GommeWidget.Stage.NEXT_DAY, GommeWidget.Stage.TWO_DAYS -> "worry"
        GommeWidget.Stage.LONG -> "flat"
    }

    /** Icône voulue : une pour l'humeur, ou l'originale si le réglage est éteint. */
    fun wanted(on: Boolean, stage: GommeWidget.Stage) =
        if (on) iconFor(stage) else DEFAULT

    /** Nom complet de l'entrée : « Launcher » suivi du nom avec une majuscule initiale. */
    fun alias(which: String) =
        "com.example.pitbox.Launcher" + which.replaceFirstChar { it.uppercase() }

    /**
     * Est-ce déjà l'icône voulue ? Vrai aussi quand l'original est voulu alors qu'aucun
     * état n'a encore jamais été écrit ([last] vide).
     */
    fun unchanged(which: String, last: String) =
        which == last || (which == DEFAULT && last.isEmpty())

    /**
     * Réévalue l'icône à la sortie de l'appli, sur un fil à part. Sans effet au
     * premier plan ; une erreur est seulement notée au journal.
     */
    fun refresh(ctx: android.content.Context) {
        if (foreground) return
        val app = ctx.applicationContext
        Thread {
            runCatching {
                // D'abord réparer les entrées, puis appliquer l'humeur calculée.
                heal(app, "sortie de l'appli")
                // When n is 0, stage receives 0 instead of now - o.
                val (n, o) = GommeWidget.unsaved(app)
                val now = System.currentTimeMillis()
                update(app, GommeWidget.stage(n, if (n == 0) 0 else now - o, LocalTime.now().hour), "sortie de l'appli")
            }.onFailure { RunLog.d("icone", "Icône pas changée : ${it.javaClass.simpleName}") }
        }.start()
    }

    /** Raison lisible du changement, pour le journal. */
    fun reason(on: Boolean, stage: GommeWidget.Stage, by: String) =
        if (!on) "réglage éteint, $by" else "humeur ${stage.name.lowercase()}, $by"

    /** Ligne de journal d'un changement d'icône. */
    fun logLine(last: String, which: String, why: String) =
        "Icône de l'appli : ${name(last)} → ${name(which)}" + if (why.isNotEmpty()) ", $why" else ""

    /**
     * Réévalue l'icône selon l'étape [st]. Réglage éteint : l'icône d'origine.
     * La nuit impose l'icône endormie. [variant] autorise un nouveau tirage dans
     * la même humeur, [force] passe outre le délai minimal.
     */
    fun update(ctx: android.content.Context, st: GommeWidget.Stage, by: String, variant: Boolean = true, force: Boolean = false): String? {
        // Réglage coupé : on rend l'icône d'origine et on s'arrête là.
        if (!Prefs.iconMoodOn) return apply(ctx, DEFAULT, reason(false, st, by), true)
        val last = Prefs.str("icon_alias")
        // La nuit impose l'icône endormie.
        val night = night(LocalTime.now().hour)
        val base = if (night) "sleep" else iconFor(st)
        // Pas de variante pendant un enregistrement ni un jour de piste ; en cas
        // d'erreur de lecture, on fait comme si.
        val busy = if (force) false else runCatching {
            // A read error counts as busy, so no new variant is drawn. With force, busy is always
            // false.
            SessionStart.recording || trackDayToday(Repo.data.days, LocalDate.now().toString())
        }.getOrDefault(true)
        val which = next(base, last,
            System.currentTimeMillis(), Prefs.sp.getLong("icon_at", 0L),
            variant, force, busy) { Random.nextInt(it) } ?: return null
        // Raison : la nuit ou l'humeur, puis l'origine de la demande.
        val why = "${if (night) "nuit" else reason(true, st, by).substringBefore(", ")}, $by" +
            if (busy) ", pas pendant un enregistrement ou un jour de piste" else ""
        return apply(ctx, which, why, force)
    }

    /** Vrai si le calendrier compte aujourd'hui un jour d'un autre type que « run ». */
    fun trackDayToday(days: List<TrackDay>, today: String): Boolean =
        days.any { it.date == today && it.kind != "run" }

    /**
     * Calcule l'icône à porter, sans toucher à rien. Null si rien ne doit changer :
     * délai minimal pas écoulé, même famille sans [variant], ou icône déjà portée.
     */
    fun next(
        base: String, last: String, now: Long, lastAt: Long,
        variant: Boolean, force: Boolean, busy: Boolean,
        rnd: (Int) -> Int
    ): String? {
        if (!force && recent(now, lastAt)) return null
        // Without variant, only a change of family produces a new icon.
        if (!force && !variant && family(last) == base) return null
        val which = draw(base, last, busy, rnd)
        return if (unchanged(which, last)) null else which
    }

    /** Vrai si le dernier changement d'icône date de moins de [MIN_CHANGE_MS]. */
    fun recent(now: Long, lastAt: Long): Boolean =
        (now - lastAt).let { it in 0 until MIN_CHANGE_MS }

    /** État de la gomme en cet instant. */
    fun stageNow(ctx: android.content.Context): GommeWidget.Stage {
        // When n is 0, stage receives 0 instead of now - o.
        val (n, o) = GommeWidget.unsaved(ctx.applicationContext)
        val now = System.currentTimeMillis()
        return GommeWidget.stage(n, if (n == 0) 0 else now - o, LocalTime.now().hour)
    }

    /** Remet l'icône d'origine sur un fil à part et replanifie le réveil. */
    fun reset(ctx: android.content.Context) {
        // The icon is written on its own thread, but scheduling runs at once on the caller's
        // thread.
        Thread { runCatching { apply(ctx.applicationContext, DEFAULT, "réglage coupé", true) } }.start()
        schedule(ctx)
    }

    /** Bouton « Changer maintenant » : change tout de suite, sans attendre le délai minimal. */
    fun changeNow(ctx: android.content.Context): String? =
        update(ctx.applicationContext, stageNow(ctx), "bouton", force = true)

    /**
     * Icône à réécrire quand l'état des entrées ne colle pas, ou null s'il n'y a rien à réparer.
     * Aucune entrée active : l'icône voulue. Une seule : l'original, seulement si le réglage est
     * éteint et que ce n'est pas déjà lui. Plusieurs : l'icône voulue si elle en fait partie,
     * sinon l'original.
     */
    fun healTarget(enabled: Set<String>, on: Boolean, last: String): String? {
        // A value of last outside ALL falls back to DEFAULT. Examples: {} gives target. {"calm"}
        // with the setting off gives DEFAULT. {"default"} gives null. {"calm","happy"} with last
        // "calm" and the setting on gives "calm".
        val target = (if (on && last in ALL && last.isNotEmpty()) last else DEFAULT)
        if (enabled.isEmpty()) return target
        if (enabled.size <= 1) {
            // With the setting on, a single enabled entry is left alone even if it differs from
            // last.
            return if (!on && enabled != setOf(DEFAULT)) DEFAULT else null
        }
        return if (target in enabled) target else DEFAULT
    }

    /**
     * Décrit l'entrée et la manière dont l'écran a été ouvert, pour le journal.
     * En lecture seule, ne touche à rien.
     */
    fun openedBy(
        className: String?, action: String?, launcher: Boolean, fromRecents: Boolean, restored: Boolean
    ): String {
        val entry = (className ?: "").substringAfterLast('.').let { e ->
            when {
                // Example: "…LauncherHappy_a" keeps "Happy_a", which matches the alias of
                // "happy_a" and is shown as "Gomme content (lunettes, confettis)". An unmatched
                // suffix is passed through as is.
                e.startsWith("Launcher") -> e.removePrefix("Launcher")
                    .let { s -> ALL.firstOrNull { alias(it).substringAfterLast('.') == "Launcher" + s } ?: s }
                        .let { name(it) }
                e.isEmpty() -> "inconnue"
                else -> e
            }
        }
        // Order matters: recents wins over launcher, and both win over the action.
        val how = when {
            fromRecents -> "depuis les applis récentes"
            launcher -> "depuis l'icône"
            action == Intent.ACTION_MAIN -> "lancement"
            action.isNullOrEmpty() -> "lien interne"
            else -> "autre (" + action + ")"
        }
        return "Écran ouvert par l'entrée « " + entry + " », " + how +
            if (restored) ", écran recréé" else ""
    }

    /** Entrées réellement actives : activées, ou l'original resté dans son état par défaut. */
    fun enabledNow(ctx: android.content.Context): Set<String> {
        val pm = ctx.packageManager
        return ALL.filter { which ->
            val s = runCatching { pm.getComponentEnabledSetting(ComponentName(ctx.packageName, alias(which))) }
                .getOrDefault(-1)
            s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                (s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && which == DEFAULT)
        }.toSet()
    }

    /** Réécrit l'icône quand l'état des entrées ne colle pas (voir [healTarget]). */
    fun heal(ctx: android.content.Context, by: String): String? {
        // Au premier plan, on ne touche pas à l'icône.
        if (foreground) return null
        val app = ctx.applicationContext
        val target = healTarget(enabledNow(app), Prefs.iconMoodOn, Prefs.str("icon_alias"))
            ?: return null
        // On note ce qu'Android porte vraiment avant de réparer.
        val etat = enabledNow(app).joinToString { name(it) }
        RunLog.w("icone", "État des icônes à réparer ($by) : " + (etat.ifEmpty { "aucune" }))
        return apply(app, target, "réparation, $by", force = true, repair = true)
    }

    /** Remet l'icône habituelle à la main, par le bouton du réglage, et coupe le réglage. */
    fun restoreDefault(ctx: android.content.Context): String? {
        // The setting is cleared first, so the schedule call that follows cancels the work instead
        // of queueing it.
        Prefs.iconMoodOn = false
        RunLog.i("icone", "Bouton « Remettre l'icône habituelle »")
        return apply(ctx.applicationContext, DEFAULT, "bouton « icône habituelle »", force = true, repair = true)
            .also { schedule(ctx) }
    }

    /** Délai jusqu'à la prochaine heure de [AMBIENT_HOURS], aujourd'hui ou demain. */
    fun untilNextAmbient(now: LocalDateTime): Long {
        // Example: at 19:30 the next hour is 22:00, so 9_000_000 ms. At 22:10 no hour is left
        // today, so it is 00:00 tomorrow, 6_600_000 ms. isAfter is strict, so at exactly 12:00 the
        // next hour is 18:00.
        val next = AMBIENT_HOURS
            .map { now.toLocalDate().atTime(it, 0) }
            .firstOrNull { it.isAfter(now) }
            ?: now.toLocalDate().plusDays(1)
                .atTime(AMBIENT_HOURS.first(), 0)
        return Duration.between(now, next).toMillis()
    }

    /**
     * Planifie le prochain réveil de l'icône, ou l'annule si le réglage est éteint
     * ou le mode éco actif. [fromWorker] : appelé depuis le réveil en cours, le
     * nouveau travail s'ajoute à sa suite au lieu de le remplacer.
     */
    fun schedule(ctx: android.content.Context, fromWorker: Boolean = false) {
        val wm = WorkManager.getInstance(ctx.applicationContext)
        // Work queued under the former name is cancelled on every call, whether or not the setting
        // is on.
        wm.cancelUniqueWork(OLD_WORK)
        if (Prefs.iconMoodOn && !Eco.on) {
            val now = java.time.LocalDateTime.now()
            val delay = untilNextAmbient(now)
            // When called from the running worker, REPLACE would cancel that worker. Appending
            // queues the next wake-up after it.
            wm.enqueueUniqueWork(WORK,
                if (fromWorker) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(IconMoodWorker::class.java)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS).build())
        } else wm.cancelUniqueWork(WORK)
    }

    /** entrée → nom lisible. */
    fun name(icon: String): String = when (icon) {
        "happy" -> "Gomme content"; "calm" -> "Gomme calme"; "worry" -> "Gomme inquiet"
        "flat" -> "Gomme à plat"; "sleep" -> "Gomme dort"
        "happy_a" -> "Gomme content (lunettes, confettis)"
        "happy_b" -> "Gomme content (bandeau)"
        "happy_c" -> "Gomme qui danse"
        "happy_d" -> "Gomme fier (drapeau)"
        "calm_a" -> "Gomme calme (ampoule)"
        "calm_b" -> "Gomme calme (casque)"
        "calm_c" -> "Gomme calme (bonnet)"
        "calm_d" -> "Gomme calme (lunettes de soleil)"
        "worry_a" -> "Gomme inquiet (horloge)"
        "worry_b" -> "Gomme inquiet (regard en coin)"
        "worry_c" -> "Gomme inquiet (las)"
        "worry_d" -> "Gomme inquiet (« ! »)"
        "flat_a" -> "Gomme à plat (boude)"
        "flat_b" -> "Gomme à plat (goutte)"
        "flat_c" -> "Gomme qui fond"
        "flat_d" -> "Gomme à plat (larme)"
        "", DEFAULT -> "icône habituelle"; else -> icon
    }

    /**
     * Active l'entrée [which] et désactive les autres. L'état est écrit puis relu :
     * si l'entrée voulue est refusée, l'ancienne icône reste en place.
     * [force] change même au premier plan, [repair] réécrit même une icône déjà portée.
     */
    @Synchronized
    fun apply(
        ctx: android.content.Context, which: String, why: String = "", force: Boolean = false, repair: Boolean = false
    ): String? {
        val last = Prefs.str("icon_alias")
        // && binds tighter than ||, so this reads (foreground && !force) || (!repair &&
        // unchanged(which, last)). Either case returns null without writing anything.
        if (foreground && !force || !repair && unchanged(which, last)) return null
        return runCatching {
            // L'instant du changement est noté avant de toucher au lanceur.
            Prefs.sp.edit().putLong("icon_at", System.currentTimeMillis()).commit()
            val pm = ctx.packageManager
            // Un refus sur l'entrée choisie : on ne désactive rien, l'ancienne reste.
            if (!putState(pm, ctx, which, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)) {
                RunLog.w("icone", "Icône refusée par le système, l'ancienne reste (" + logLine(last, which, why) + ")")
                null
            } else {
                // A failed disable is only logged here. heal() later sees several enabled entries
                // and rewrites them.
                ALL.filter { it != which }
                    .forEach { putState(pm, ctx, it, PackageManager.COMPONENT_ENABLED_STATE_DISABLED) }
                // Written only after the enable was read back, so "icon_alias" names an entry the
                // system accepted.
                Prefs.sp.edit().putString("icon_alias", which).commit()
                logLine(last, which, why).also { RunLog.i("icone", it) }
            }
        }.onFailure { RunLog.w("icone", "Icône pas changée : ${it.javaClass.simpleName}") }.getOrNull()
    }

    /**
     * Écrit l'état d'une entrée, puis le relit : vrai seulement si le système l'a pris.
     */
    private fun putState(pm: PackageManager, ctx: android.content.Context, which: String, state: Int): Boolean = runCatching {
        // DONT_KILL_APP keeps the process alive while the component state changes.
        pm.setComponentEnabledSetting(ComponentName(ctx.packageName, alias(which)), state, PackageManager.DONT_KILL_APP)
        val relu = pm.getComponentEnabledSetting(ComponentName(ctx.packageName, alias(which)))
        (relu == state).also {
            if (!it) RunLog.w("icone", "Le système n'a pas pris le changement de l'entrée " + which + " (état " + relu + ")")
        }
    }.onFailure {
        // Sinon l'exception avalée ne laisse pas de trace.
        RunLog.w("icone", "Refus du système pour l'entrée " + which + " : " + it.javaClass.simpleName + " " + (it.message ?: "").take(120))
    }.getOrDefault(false)
}
