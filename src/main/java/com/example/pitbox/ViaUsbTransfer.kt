/*
 * Copies the chosen GoPro video to local storage over USB using MTP. It opens the device, walks
 * every storage's folder tree to index files by upper-case name, and turns the video entries into
 * GoProMedia items. It then picks the clip for the session window and imports each part into a new
 * video URI. Status, progress and copied URIs are published through GoProMedia's shared state.
 */
package com.example.pitbox

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.mtp.MtpConstants
import android.mtp.MtpDevice
import android.mtp.MtpObjectInfo
import android.net.Uri
import java.time.ZoneId

/** Méthode USB (MTP) : copie la vidéo depuis la GoPro branchée en USB. */
private class ViaUsbTransfer(private val ctx: Context, private val device: UsbDevice, private val from: Long, private val to: Long, private val chosen: String?, private val session: TrackSession, private val full: Boolean) {
    fun run(): Uri? {
        val usb = ctx.getSystemService(UsbManager::class.java)!!
        val conn = usb.openDevice(device) ?: run { GoProMedia.state.value = "error_usb"; return null }
        val mtp = MtpDevice(device)
        // A failed MTP open gets its own state, and the connection is closed here because the
        // finally block closes only the MtpDevice.
        if (!mtp.open(conn)) { conn.close(); GoProMedia.state.value = "error_usb_mode"; return null }
        try {
            GoProMedia.state.value = "list"
            // Maps an upper-case name to its handle and info; a later file with the same name in
            // another folder or storage overwrites the earlier one.
            val videos = HashMap<String, Pair<Int, MtpObjectInfo>>()

            for (sid in mtp.storageIds ?: intArrayOf()) {
                // Breadth-first walk starting at parent -1 (the MTP root); visited stops a handle
                // from being processed twice.
                val queue = ArrayDeque(listOf(-1))
                val visited = HashSet<Int>()
                while (queue.isNotEmpty()) {
                    val parent = queue.removeFirst()
                    for (h in mtp.getObjectHandles(sid, 0, parent) ?: intArrayOf()) {
                        if (!visited.add(h)) continue
                        val info = mtp.getObjectInfo(h) ?: continue
                        // Folders are queued for listing, and every other object is indexed.
                        if (info.format == MtpConstants.FORMAT_ASSOCIATION) queue.add(h)
                        else videos[info.name.uppercase()] = h to info
                    }
                }
            }
            val zone = ZoneId.systemDefault(); val offs = GoProMedia.offsets()
            fun clipsFrom(local: Boolean): List<GoProMedia.Clip> = GoProMedia.group(
                videos.values.filter { GoProMedia.isVideo(it.second.name) }.map {
                    // Uses the modification date when the creation date is zero or negative.
                    val ms = it.second.dateCreated.takeIf { d -> d > 0 } ?: it.second.dateModified
                    // When local is true, the MTP time is read as camera-local seconds and
                    // converted; otherwise the milliseconds are kept as is.
                    GoProMedia.Item("", it.second.name.uppercase(), if (local) GoProMedia.cameraToMs(ms / 1000, zone) else ms, it.second.compressedSizeLong)
                })
            var clips = clipsFrom(true)
            // If no clip matches with camera-local times, the raw timestamps are tried before
            // giving up.
            if (GoProMedia.choose(clips, from, to, chosen, offs) == null) clips = clipsFrom(false)

            val chosenClip = GoProMedia.choose(clips, from, to, chosen, offs) ?: run {
                GoProMedia.none(clipsFrom(true)); return null
            }
            GoProMedia.lastStartMs.value = GoProMedia.startOf(clips, chosenClip, from, to, offs, chosen)
            GoProMedia.state.value = "copy"
            // Faible définition demandée : on copie le fichier "low" s'il existe ;
            // si la faible définition n'a pas été générée, on se rabat sur l'original.
            val toCopy = chosenClip.parts.map { n ->
                if (full) n.name else GoProMedia.lowRes(n.name).takeIf { it in videos } ?: n.name
            }
            var first: Uri? = null
            toCopy.forEachIndexed { k, name ->
                val (handle, _) = videos[name] ?: return@forEachIndexed
                val uri = GoProMedia.newVideo(ctx, GoProMedia.fileName(session, k, full)) ?: return@forEachIndexed
                // A null descriptor counts as a failed import.
                val ok = ctx.contentResolver.openFileDescriptor(uri, "w")?.use { pfd -> mtp.importFile(handle, pfd) } == true
                // Deletes the new media entry so a failed import leaves no empty video behind.
                if (!ok) { ctx.contentResolver.delete(uri, null, null); return@forEachIndexed }
                if (first == null) first = uri
                GoProMedia.copied += uri
                // Fraction of parts, so the second of four gives 0.5; skipped parts do not update
                // it.
                GoProMedia.progress.value = (k + 1f) / toCopy.size
            }
            RunLog.i("gopro", "Vidéo GoPro copiée par USB (session ${session.number}, ${toCopy.size} morceau(x)${if (full) ", originale" else ""})")
            // Null when no part was copied, even though the log above reports the count of parts
            // attempted.
            return first
        } finally { runCatching { mtp.close() } }
    }
}
