package stubs.devices

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's shared media store (Android's MediaProvider, authority "media"), which Robolectric lacks:
 * rows inserted under any media collection get an id and an empty file in a folder of this run; they open for
 * reading, writing, truncating and appending, answer queries by id or collection with the columns they were given
 * (plus _id, _size and _data), and delete.
 */
class MediaStoreStandIn : ContentProvider() {
    private val rows = LinkedHashMap<Long, Pair<Uri, ContentValues>>()
    private var next = 1L
    private val dir by lazy { File(context!!.cacheDir, "mediastore").apply { mkdirs() } }

    fun file(id: Long) = File(dir, "$id")

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = next++
        rows[id] = uri to ContentValues(values ?: ContentValues())
        file(id).writeBytes(ByteArray(0))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in rows) throw java.io.FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?,
                       sort: String?): Cursor {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        val hits = rows.filter { (k, v) -> if (id >= 0) k == id else v.first.path == uri.path }
        val cols = projection?.toList() ?: (listOf("_id", "_size", "_data") +
            hits.values.flatMap { it.second.keySet() }).distinct()
        return MatrixCursor(cols.toTypedArray()).apply {
            for ((k, v) in hits) addRow(cols.map { c ->
                when (c) {
                    "_id" -> k
                    "_size" -> file(k).length()
                    "_data" -> file(k).path
                    else -> v.second.get(c)
                }
            })
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[runCatching { ContentUris.parseId(uri) }.getOrNull()] ?: return 0
        values?.let { row.second.putAll(it) }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = ContentUris.parseId(uri)
        return if (rows.remove(id) != null) { file(id).delete(); 1 } else 0
    }

    companion object {
        /** Registers the media store for this test's app. */
        fun install(): MediaStoreStandIn =
            Robolectric.buildContentProvider(MediaStoreStandIn::class.java)
                .create(ProviderInfo().apply { authority = "media" }).get()
    }
}
