package ch.jalvodex.iconapp

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Activité derrière les entrées de lancement : note l'alias par lequel on est
 * entré, répare les anciennes tâches puis ouvre l'activité principale. La
 * cible vient de la métadonnée [META_MAIN] du manifest.
 */
class TrampolineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = mainActivity()
        // Falls back to the app package when META_MAIN is absent.
        val prefix = aliasPackage() ?: packageName
        val self = intent?.component?.className
        val from = EntryRules.aliasOf(self, prefix, knownAliases())
        // Lu ensuite par l'IconSwitcher pour savoir par quelle entrée on est venu.
        launchedFrom = from
        viaEntry = true
        repairOldTasks()
        // The entry is recorded and old tasks are repaired even without a main activity; the
        // bridge then just closes.
        if (target == null) { finish(); return }

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(packageName, target))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        // Les extras de l'intention reçue sont transmis à l'activité principale.
        intent?.extras?.let(main::putExtras)
        // Put after the copied extras, so it replaces any incoming value under the same key.
        if (from != null) main.putExtra("ch.jalvodex.iconapp.ALIAS", from)
        // Un échec du démarrage est ignoré ; le pont se ferme dans tous les cas.
        runCatching { startActivity(main) }
        finish()
    }

    /**
     * Parcourt les tâches de l'appli déjà présentes et applique à chacune la
     * réparation décidée par [EntryRules.repairFor].
     */
    private fun repairOldTasks() {
        runCatching {
            // This return leaves repairOldTasks, since runCatching is inline.
            val am = getSystemService(ActivityManager::class.java) ?: return
            for (task in am.appTasks) {
                // A task whose info can't be read is skipped, and the other tasks are still
                // processed.
                val base = runCatching { task.taskInfo?.baseIntent }.getOrNull() ?: continue
                when (EntryRules.repairFor(base.component?.className, base.flags, TrampolineActivity::class.java.name)) {
                    EntryRules.Repair.SHOW_IN_RECENTS -> task.setExcludeFromRecents(false)
                    EntryRules.Repair.REMOVE -> task.finishAndRemoveTask()
                    EntryRules.Repair.NONE -> Unit
                }
            }
        }
    }

    /**
     * Null on any package manager failure, which makes every value derived from it null too.
     */
    private fun meta() = runCatching {
        packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
    }.getOrNull()

    private fun mainActivity() = meta()?.getString(META_MAIN)

    /**
     * Package of the main activity: "a.b.Main" gives "a.b".
     */
    private fun aliasPackage() = mainActivity()?.substringBeforeLast('.')

    /** Alias déclarés vers ce pont, y compris désactivés, réduits à leur nom relatif. */
    private fun knownAliases(): List<String> = runCatching {
        // Names under the prefix keep their leading dot, so "a.b.Winter" with prefix "a.b" gives
        // ".Winter". Other names keep only their last segment, with a dot in front.
        val prefix = aliasPackage() ?: packageName
        packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS,
        )
            .activities.orEmpty()
            .filter { it.targetActivity == TrampolineActivity::class.java.name }
            .map { if (it.name.startsWith("$prefix.")) it.name.removePrefix(prefix) else "." + it.name.substringAfterLast('.') }
    }.getOrDefault(emptyList())

    /**
     * Process-wide state holding the most recent entry used in this process.
     */
    companion object {
        /** Clé de métadonnée portant le nom complet de l'activité principale. */
        const val META_MAIN = "ch.jalvodex.iconapp.MAIN"

        /** L'alias par lequel l'appli a été ouverte, posé dans [TrampolineActivity.onCreate]. */
        @Volatile var launchedFrom: String? = null

        /** Vrai une fois que l'appli a été ouverte par ce pont. */
        @Volatile var viaEntry: Boolean = false
    }
}
