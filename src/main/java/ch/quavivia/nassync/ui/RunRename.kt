package ch.quavivia.nassync.ui

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.tech.FormatInfo
import ch.quavivia.nassync.tech.FormatStore
import ch.quavivia.nassync.tech.RenamePlan
import ch.quavivia.nassync.tech.TechRename

// Renommage technique : self-test, puis exécution des étapes du plan,
// puis mise à jour de format.json (renamed + layout).
suspend fun runRename(plan: RenamePlan, host: SyncHost, info: FormatInfo?): List<String> {
    val (c, root) = primary()
    // A failed self-test returns before any step runs, so format.json is left untouched.
    if (!TechRename.selfTest(c, root)) return listOf(Nas.app.getString(R.string.ns_rename_test_failed))
    val r = TechRename.run(c, TechRename.steps(c, root, plan))
    // format.json is updated after run whatever the returned messages say.
    val saved = FormatStore.update(c, root) { cur -> formatAfterRename(host, info, plan, cur) }
    return if (saved == null) r + "format.json n'a pas pu être mis à jour" else r
}

// Ajoute les cibles du plan aux renommés et à la disposition de format.json.
private fun formatAfterRename(host: SyncHost, f: FormatInfo?, plan: RenamePlan, cur: FormatInfo?): FormatInfo {
    // Base order: current file, then host base format, then caller's info; throws if all are null.
    val info = cur ?: host.baseFormat() ?: f!!
    val renamed = ((cur?.renamed ?: emptyList()) + plan.renames.map { it.to }).distinct()
    val layout = (cur?.layout ?: emptyMap()) + plan.renames.associate {
        // Key is last segment minus leading underscores, lowercased: "x/__Photos" gives "photos" →
        // "__Photos"; later entries overwrite.
        it.to.substringAfterLast('/').trimStart('_').lowercase() to it.to.substringAfterLast('/')
    }
    return info.copy(renamed = renamed, layout = layout)
}
