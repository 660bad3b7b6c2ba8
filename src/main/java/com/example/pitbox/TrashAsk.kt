/*
 * TrashAsk keeps a persisted set of media URI strings that wait for the user's consent to be
 * deleted. The set lives in shared preferences under one key. A Compose int state mirrors its
 * size, and -1 means the set has not been read yet. size() loads that count lazily, while add and
 * clear rewrite both the stored set and the count together. describe reads one MediaStore row to
 * report a video's folder, owning package and date added.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La corbeille : les vidéos qui attendent ton accord avant d'être supprimées.
 */
object TrashAsk {
    private const val KEY = "trash_ask"
    val count: MutableIntState = mutableIntStateOf(-1)

    /** Éligible à la demande système ? (Android 11+ et uri dans MediaStore). */
    fun canAsk(u: String, sdk: Int = Build.VERSION.SDK_INT): Boolean =
        sdk >= Build.VERSION_CODES.R && u.startsWith("content://media/")

    /** QUI a pu ranger cette vidéo ici ? (sonde honnête, une lecture) */
    data class Who(val inPitBoxFolder: Boolean, val text: String)

    fun describe(ctx: Context, u: String): Who {
        // Any exception from the query, such as a refused permission, becomes null, and so does a
        // null cursor. Both fall back to the unreadable Who, which still reports inPitBoxFolder as
        // true.
        val c = runCatching {
            ctx.contentResolver.query(
                Uri.parse(u),
                arrayOf(MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.OWNER_PACKAGE_NAME,
                    MediaStore.Video.Media.DATE_ADDED), null, null, null,
            )?.use { k ->
                if (!k.moveToFirst()) return@use Who(true, "invisible pour PitBox " +
                    "(accès aux vidéos pas donné)")
                val path = k.getString(0) ?: ""
                val owner = k.getString(1)
                val added = SimpleDateFormat(
                    "yyyy-MM-dd", Locale.ROOT,
                ).format(Date(k.getLong(2) * 1000))
                val who = when {
                    owner == null -> "aucun (appli désinstallée depuis ?)"
                    owner == ctx.packageName -> "cette installation de PitBox"
                    owner.contains("pitbox", true) -> "une autre PitBox ($owner)"
                    else -> "une autre appli"
                }
                val inBox = path.startsWith("Movies/PitBox")
                Who(inBox, "dossier ${if (inBox) "Films/PitBox" else "autre"}, " +
                    "propriétaire : $who, ajoutée le $added")
            }
        }.getOrNull()
        return c ?: Who(true, "illisible (pas d'accès)")
    }

    fun list(): Set<String> =
        Prefs.sp.getStringSet(KEY, emptySet()) ?: emptySet()

    fun size(): Int {
        if (count.intValue < 0) count.intValue = list().size
        return count.intValue
    }

    fun add(uris: Collection<String>) {
        // The union collapses duplicates, so adding a URI that is already stored leaves the count
        // unchanged.
        val l = list() + uris
        Prefs.sp.edit().putStringSet(KEY, l).apply()
        count.intValue = l.size
    }

    fun clear(why: String) {
        // The size is read before the key is removed, so the log can report how many entries were
        // dropped.
        val n = list().size
        Prefs.sp.edit().remove(KEY).apply()
        count.intValue = 0
        RunLog.i("corbeille", "Vidéos qui attendaient ton accord ($n) : $why")
    }
}
