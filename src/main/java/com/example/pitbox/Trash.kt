package com.example.pitbox

import android.content.Context
import ch.quavivia.nassync.net.NasClient
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Private poubelle.
 *
 * Deleting a day or a session writes a JSON snapshot here first so it can be
 * restored later. Snapshots are kept [KEEP_DAYS], then removed — here, and on
 * the NAS by the same 30-day rule.
 */
object Trash {

    const val KEEP_DAYS = 30L

    fun dir(ctx: Context): File = File(ctx.filesDir, "trash").apply { mkdirs() }

    /** Snapshot a whole day — the day and its sessions. */
    fun keepDay(ctx: Context, dayId: String) {
        val day = Repo.day(dayId) ?: return
        write(ctx, "day", dayId, PitData(
            days = listOf(day),
            sessions = Repo.sessionsOf(dayId),
        ))
    }

    fun keepSession(ctx: Context, sessionId: String) {
        val session = Repo.data.sessions.find { it.id == sessionId } ?: return
        write(ctx, "session", sessionId, PitData(sessions = listOf(session)))
    }

    private fun write(ctx: Context, kind: String, id: String, data: PitData) {
        // A failed copy is only logged.
        try {
            // The name is date_kind_id. list reads the date and kind back from it, and purge and
            // the NAS expiry go by the date prefix alone.
            val out = File(dir(ctx), "${LocalDate.now()}_${kind}_$id.json")
            out.writeText(PitJson.write(data).toString())
            RunLog.i("corbeille", "Mis à la corbeille : $kind ${id.take(8)}")
        } catch (e: Exception) {
            RunLog.w("corbeille", "Copie dans la corbeille impossible : ${e.javaClass.simpleName}")
        }
    }

    data class Item(val file: File, val date: LocalDate, val kind: String, val data: PitData)

    /** Every trashed item, newest first. Unreadable files are skipped, not fatal. */
    fun list(ctx: Context): List<Item> =
        (dir(ctx).listFiles() ?: emptyArray()).mapNotNull { f ->
            val parts = f.nameWithoutExtension.split('_')
            /**
             * Files whose name does not start with a date are skipped, so purge never removes
             * them.
             */
            val date = runCatching { LocalDate.parse(parts[0]) }.getOrNull() ?: return@mapNotNull null
            val data = runCatching { PitJson.read(JSONObject(f.readText())) }.getOrNull()
                ?: return@mapNotNull null
            /**
             * The kind is empty when the name has no second part.
             */
            Item(f, date, parts.getOrElse(1) { "" }, data)
        }.sortedByDescending { it.date }

    /**
     * Put one snapshot back. Its days and sessions replace any with the same
     * ids, stamped with the current time.
     */
    fun restore(item: Item) {
        // Every restored day and session gets the same timestamp.
        val now = System.currentTimeMillis()
        Repo.update { d ->
            val ids = (item.data.days.map { it.id } + item.data.sessions.map { it.id }).toSet()
            d.copy(
                days = (d.days.filterNot { it.id in ids } +
                    item.data.days.map { it.copy(updatedAt = now) }),
                sessions = (d.sessions.filterNot { it.id in ids } +
                    item.data.sessions.map { it.copy(updatedAt = now) }),
                // Restoring means these are wanted again — clear any tombstone.
                deleted = d.deleted - ids,
            )
        }
        item.file.delete()
        // Remove the per-id records kept under trash-files for the restored ids.
        val ids = item.data.days.map { it.id } + item.data.sessions.map { it.id }
        // The trash-files folder sits beside trash in the same parent. Without a grandparent
        // directory the loop skips that id.
        for (id in ids) File(File(item.file.parentFile?.parentFile ?: continue, "trash-files"), "$id.json").delete()
        RunLog.i("corbeille", "Restauré depuis la corbeille : ${item.kind}")
    }

    /**
     * Permanently remove items the user asked to forget.
     *
     * Files are handed to [DayFiles] together with what is still in use, so
     * shared files are not dropped.
     *
     * The file names are remembered so the next [sync] deletes the copies on the NAS too.
     */
    fun forget(ctx: Context, items: List<Item>) {
        val files = items.map { it.file.name }
        // The shared-resource rule lives in [Orphans]; this gathers what is in the trash to hand it that list.
        runCatching {
            // This leaves out the items being forgotten, so their own references cannot keep their
            // files alive.
            val others = list(ctx).filter { it.file.name !in files }.map { it.data }
            val (usedSessions, usedPhotos) = Orphans.used(
                listOf(Repo.data) + others,
                { VideoExports.list(it).map { f -> f.uri } },
            )
            // Sessions still present in the library or in the rest of the trash.
            val liveSessions = Repo.data.sessions.map { it.id }.toSet() +
                others.flatMap { data -> data.sessions.map { it.id } }
            for (item in items) {
                val label = item.data.days.firstOrNull()?.id
                    ?: item.data.sessions.firstOrNull()?.id
                    ?: item.file.nameWithoutExtension
                DayFiles.forgetNow(
                    ctx, label, item.data.sessions, item.data.days.flatMap { it.photos },
                    usedSessions, usedPhotos, liveSessions,
                )
            }
        }.onFailure {
            // Do not fail the deletion if we could not work out what is safe to drop.
            RunLog.w("corbeille", "Fichiers des éléments supprimés pas tous prévus : ${it.javaClass.simpleName}")
        }
        // Let [DayFiles] carry out the pending local deletions in the background.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            runCatching { DayFiles.runLocal(ctx.applicationContext) }
        }
        for (item in items) item.file.delete()
        // This merges with names not yet removed from the NAS, so a forget made before the last
        // sync still gets done.
        val gone = (forgotten().toMutableSet().apply { addAll(files) }).toList()
        Prefs.putStr("trash_forget", JSONArray(gone).toString())
        RunLog.i("corbeille", "Supprimé définitivement : ${items.size} élément(s)")
        SyncScheduler.runShared(ctx.applicationContext)
    }

    /** On-device footprint of one item — its session files plus attached photos. */
    fun bytes(ctx: Context, item: Item): Long {
        val sessions = DayFiles.sizes(ctx, item.data.sessions).values.sum()
        val photos = item.data.days.flatMap { it.photos }
            .sumOf { File(Photos.dir(ctx), it).let { f -> if (f.exists()) f.length() else 0L } }
        return sessions + photos
    }

    /** Snapshot names the user deleted for good, still to be removed from the NAS. */
    private fun forgotten(): List<String> = runCatching {
        // An unset pref or unreadable JSON yields an empty list.
        val parts = JSONArray(Prefs.str("trash_forget").ifEmpty { "[]" })
        (0 until parts.length()).map { parts.getString(it) }
    }.getOrDefault(emptyList())

    /** Drop every snapshot older than 30 days. */
    fun purge(ctx: Context) {
        // A snapshot dated exactly 30 days ago is kept. One dated 31 days ago is removed.
        val cutoff = LocalDate.now().minusDays(KEEP_DAYS)
        list(ctx).filter { it.date.isBefore(cutoff) }.forEach { it.file.delete() }
    }

    /** The trash's whole remote life: upload, forget and expire on the NAS. */
    fun sync(nas: NasClient, ctx: Context, remote: List<String>) {
        // Local expiry runs first so snapshots past the window are not uploaded.
        purge(ctx)
        // Publish this device's own snapshots.
        for (f in dir(ctx).listFiles() ?: emptyArray()) {
            // This uploads only when the stored mark differs from the current length, so unchanged
            // snapshots are not sent again.
            if (Prefs.uploadedMark("trash/${f.name}") != f.length().toString()) {
                nas.put(remote + f.name, f); Prefs.markUploaded("trash/${f.name}", f.length().toString())
            }
        }
        val forgetNames = forgotten()
        // Snapshots on the NAS that are past the keep window.
        val nasNames = nas.list(remote)
        val cutoff = LocalDate.now().minusDays(KEEP_DAYS)
        val expiredNames = nasNames.filter { name ->
            runCatching { LocalDate.parse(name.substringBefore('_')) }.getOrNull()
                ?.isBefore(cutoff) == true
        }
        // The guard sees every name about to be deleted and the remote count. If it refuses,
        // nothing is deleted and the forget list stays for a later sync.
        if (!NasGuard.allow("trash", (forgetNames + expiredNames).distinct(), nasNames.size)) return
        // Delete what the user forgot for good, then keep only the names whose delete failed.
        if (forgetNames.isNotEmpty()) {
            // A failed delete does not stop the remaining ones.
            val failed = forgetNames.filter { runCatching { nas.delete(remote + it) }.isFailure }
            Prefs.putStr("trash_forget", JSONArray(failed).toString())
        }
        // The same recycle-bin window on the NAS: older snapshots are removed, not kept.
        expiredNames.forEach { nas.delete(remote + it) }
    }
}
