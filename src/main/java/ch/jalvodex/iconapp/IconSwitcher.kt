package ch.jalvodex.iconapp

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/**
 * Exécuteur Android de l'alternance. Il tient la préférence (dernier
 * changement, compteur du jour), répare l'état des alias si besoin et applique
 * la décision pure [IconRules.choose]. Tout ce qui varie selon l'appareil est
 * reçu d'un [IconHost].
 *
 * [random] reste injectable ; par défaut c'est `Random.nextInt`.
 */
class IconSwitcher(
    private val ctx: Context,
    private val host: IconHost,
    private val random: (Int) -> Int = { Random.nextInt(it) },
) {
    private val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val pm get() = ctx.packageManager

    // The alias is appended to host.aliasPackage by plain concatenation, with no separator added.
    private fun componentFor(alias: String) =
        ComponentName(ctx.packageName, host.aliasPackage + alias)

    /** État réel de la config, pas ce que l'on croit avoir set. */
    fun activeAliases(): Set<String> {
        val usual = IconRules.usualOf(host.table)
        return host.table.map { it.alias }.filter {
            when (pm.getComponentEnabledSetting(componentFor(it))) {
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> it == usual // état du manifest : seule l'habituelle y compte comme active
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
                else -> false
            }
        }.toSet()
    }

    // A forced reason skips only the forbidden-time check here; every later step still runs.
    fun apply(reason: IconReason, now: Long = System.currentTimeMillis()): SwitchResult {
        if (host.forbiddenNow() && !reason.forced) return SwitchResult.NotNow
        val table = host.table
        val usual = IconRules.usualOf(table)
        val pool = host.enabled()

        // État réel avant toute décision, et réparation avant l'alternance.
        var active = activeAliases()
        // Repair runs before the choice because current is taken from active. If the repair switch
        // is refused, active stays as it was read.
        IconRules.repair(active, usual, pool)?.let { fixed ->
            if (switchTo(fixed, active)) {
                val before = active.joinToString { label(it) }.ifEmpty { "aucune" }
                host.log('W', "Icône de l'appli réparée : $before → ${label(fixed)}")
                active = setOf(fixed)
            }
        }
        // Null when no alias or several aliases are active, and choose receives it as is.
        val current = active.singleOrNull()

        val target = IconRules.choose(table, pool, host.season(), host.mood(), current, reason, random)
        // An unchanged icon writes nothing, neither the last-change time nor the day counter.
        if (target == current) return SwitchResult.Nothing

        // Garde selon l'heure du dernier changement et la raison.
        if (IconRules.guarded(now, prefs.getLong(KEY_LAST, 0), reason)) return SwitchResult.Guarded

        // Écriture synchrone de l'heure du changement, avant le basculement.
        prefs.edit().putLong(KEY_LAST, now).commit()

        // The last-change time is already committed, so a refused switch still counts for the next
        // guard check.
        if (!switchTo(target, active)) {
            host.log('W', "Icône de l'appli : ${label(target)} refusée par Android, ${label(current)} gardée")
            return SwitchResult.Failed("refused")
        }

        // Only a successful switch reaches the day counter.
        val day = prefs.getString(KEY_DAY, "") ?: ""
        val oldCount = prefs.getInt(KEY_COUNT, 0)
        val today = DAY.format(Date(now))
        val (newDay, newCount) = IconRules.count(day, oldCount, today)
        prefs.edit().putString(KEY_DAY, newDay).putInt(KEY_COUNT, newCount).apply()

        // Uses the same system time zone as DAY; xxx prints the offset, such as +01:00.
        val stamp = TIME.format(Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()))
        host.log('I', "${IconRules.logLine(label(current), label(target), reason, stamp)} (changement $newCount du jour)")

        // Signale dans le journal si l'entrée par laquelle l'appli a été ouverte vient d'être retirée.
        val opened = TrampolineActivity.launchedFrom
        if (EntryRules.launchIconRemoved(opened, target, table.map { it.alias })) {
            EntryRules.removedLine(
                label(opened),
                TrampolineActivity.viaEntry,
            ).let { (level, text) -> host.log(level, text) }
        }
        // from is empty when no single alias was active before.
        return SwitchResult.Changed(current.orEmpty(), target)
    }

    // Enables the target first and disables the others only once Android reports it enabled, so a
    // refusal leaves every entry as it was. The usual alias is always disabled explicitly, because
    // its default manifest state counts as active.
    private fun switchTo(target: String, active: Set<String>): Boolean {
        val usual = IconRules.usualOf(host.table)
        pm.setComponentEnabledSetting(
            componentFor(target),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
        // Reads the state back rather than trusting the set call.
        if (pm.getComponentEnabledSetting(componentFor(target)) !=
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        ) {
            return false
        }
        (active + usual).filter { it != target }.forEach { other ->
            pm.setComponentEnabledSetting(
                componentFor(other),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        return true
    }

    // Falls back to the raw alias, then to "aucune" for null.
    private fun label(alias: String?) =
        host.table.find { it.alias == alias }?.label ?: alias ?: "aucune"

    companion object {
        const val PREFS = "iconapp"
        private const val KEY_LAST = "last_change"
        private const val KEY_DAY = "count_day"
        private const val KEY_COUNT = "count"
        private val DAY = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        private val TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss xxx", Locale.ROOT)
    }
}
