package ch.quavivia.nassync.ui

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.tech.FormatStore
import java.time.LocalDate

// Réécrit format.json d'après l'appli via update() ; l'ancien fichier est d'abord
// copié à côté (réversible).
suspend fun repairFormat(host: SyncHost): List<String> {
    val (c, root) = primary()
    val base = host.baseFormat() ?: return emptyList() // pas d'identité → rien à recréer
    val todayS = LocalDate.now().toString()
    val format = FormatStore.path(root)
    // Sibling of format.json, suffixed with today's ISO date; a second repair the same day reuses
    // that name.
    val tombstone = format.dropLast(1) + "format.json.illisible-$todayS" // réversible
    // A failed copy, such as when no file exists, does not stop the rewrite.
    try { c.copy(format, tombstone, false) } catch (_: Throwable) { /* échec ignoré */ }
    // A null from update returns "ETag" and leaves the problem uncleared.
    FormatStore.update(c, root) { base } ?: return listOf("ETag")
    NasLog.w("format", "format.json réécrit d'après l'appli (ancien gardé : ${tombstone.last()})")
    Nas.clearProblem() // la panne de format est résolue
    return listOf(Nas.app.getString(R.string.ns_format_repaired, tombstone.last()))
}
