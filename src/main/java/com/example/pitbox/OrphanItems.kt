/*
 * Flattens phone and NAS orphan findings into display rows, totals the rows whose keys are
 * checked, and filters the original findings back down to the checked entries. Each row key is a
 * one-letter prefix for its source plus the file path, URI or NAS name. build and pick must use
 * the same prefixes for keys to match.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import java.io.File

// Listrader för orphan-fynden och urval av de markerade ur det redan skannade fyndet
// — ingen ny diskskanning.
object OrphanItems {

    /**
     * key identifies a row across build, selection and pick; group is one of the constants below;
     * bytes and at are 0 when unknown.
     */
    data class Item(
        val key: String,
        val group: Int,
        val name: String,
        val bytes: Long,
        val at: Long,
    )

    const val PHONE_FILES = 0
    const val PHONE_VIDEOS = 1
    const val OLD_VIDEOS = 2
    const val NAS_TEL = 3
    const val NAS_VIDEOS = 4

    /**
     * Returns the count and byte total of checked rows; NAS rows add 0 bytes.
     */
    fun selection(items: List<Item>, checked: (String) -> Boolean): Pair<Int, Long> {
        val sel = items.filter { checked(it.key) }
        return sel.size to sel.sumOf { it.bytes }
    }

    // Metadata per video-uri: ett query mot _display_name, _size och date_modified. Fel eller
    // ingen träff ger sista path-segmentet som namn med 0-värden, inte krasch i UI:t.
    private fun videoInfo(ctx: Context, u: Uri): Triple<String, Long, Long> =
        runCatching {
            ctx.contentResolver.query(
                u, arrayOf("_display_name", "_size", "date_modified"),
                null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) Triple(c.getString(0).orEmpty(), c.getLong(1), c.getLong(2) * 1000L) else null
            }
        }.getOrNull() ?: Triple(u.lastPathSegment.orEmpty(), 0L, 0L)

    fun build(ctx: Context, f: Orphans.Found?, n: Orphans.NasFound?): List<Item> {
        val list = mutableListOf<Item>()
        f?.files?.forEach { list += Item("f:${it.absolutePath}", PHONE_FILES, it.name, it.length(), it.lastModified()) }
        f?.videos?.forEach {
            val (n, s, d) = videoInfo(ctx, it)
            list += Item("v:$it", PHONE_VIDEOS, n, s, d)
        }
        f?.old?.forEach {
            val (n, s, d) = videoInfo(ctx, it)
            list += Item("o:$it", OLD_VIDEOS, n, s, d)
        }
        // NAS entries carry only a name, so their size and time stay 0.
        n?.tel?.forEach { list += Item("t:$it", NAS_TEL, it, 0L, 0L) }
        n?.vids?.forEach { list += Item("d:$it", NAS_VIDEOS, it, 0L, 0L) }
        return list
    }

    fun pick(f: Orphans.Found?, n: Orphans.NasFound?, keys: Set<String>): Triple<Orphans.Found, Orphans.NasFound?, List<Uri>> {
        val files = f?.files.orEmpty().filter { "f:${it.absolutePath}" in keys }
        val vids = f?.videos.orEmpty().filter { "v:$it" in keys }
        val old = f?.old.orEmpty().filter { "o:$it" in keys }
        val nas = n?.let {
            Orphans.NasFound(it.tel.filter { k -> "t:$k" in keys }, it.vids.filter { k -> "d:$k" in keys })
        }
        // Old videos come back separately as a URI list, and the third Found argument is the
        // summed length of the picked files only.
        return Triple(Orphans.Found(files, vids, files.sumOf { it.length() }), nas, old)
    }
}
