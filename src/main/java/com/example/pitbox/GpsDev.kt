/*
 * Keeps the driver's chosen GPS timing source and routes files shared from another app into the
 * lap import. The choice lives in Compose state, loaded lazily from the prefs and written back on
 * every change. importOther reads the first bytes of each file to split Alfano files from the
 * rest. Alfano files go to importAlfano, which expands zips, keeps the recognised laps, and then
 * reports none through pickEmpty, imports a single lap directly through importPicked, or publishes
 * the list through pick for the UI. importPicked merges laps into one cached CSV for
 * RaceBoxImport.start. File work runs on IO, state changes on Main, and failures are only logged.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Capteur GPS choisi par le pilote, mémorisé dans les prefs (clé « gps_device »). */
object GpsDev {
    // Valeurs stockées dans les prefs (clé « gps_device »).
    const val RACEBOX = "racebox"
    const val ALFANO = "alfano"
    const val PHONE = "phone"
    const val EXTGPS = "extgps"
    val KINDS = listOf(RACEBOX, ALFANO, PHONE, EXTGPS, "")

    /**
     * A null value means the prefs have not been read yet. Because this is Compose state,
     * composables reading kind, such as name(), recompose when the setter changes it.
     */
    private val kindState = mutableStateOf(null as String?)
    var kind: String
        get() {
            val c = kindState.value
            if (c != null) return c
            // A missing key falls back to RACEBOX, and that default is cached in the state but not
            // written to the prefs.
            val saved = Prefs.sp.getString("gps_device", null) ?: RACEBOX
            kindState.value = saved
            return saved
        }
        set(v) {
            kindState.value = v
            // The state is updated first so the UI sees the new value at once, while apply()
            // persists it asynchronously.
            Prefs.sp.edit().putString("gps_device", v).apply()
            RunLog.i("reglages", "Chrono GPS : ${v.ifEmpty { "pas dit" }}")
        }

    /** Faux pour l'Alfano, le téléphone et le GPS externe, vrai sinon. */
    val live: Boolean get() = kind != ALFANO && kind != PHONE && kind != EXTGPS

    /** Nom affiché du capteur choisi. */
    @Composable
    fun name(): String = stringResource(
        when (kind) {
            RACEBOX -> R.string.gps_dev_racebox
            ALFANO -> R.string.gps_dev_alfano
            PHONE -> R.string.gps_dev_phone
            EXTGPS -> R.string.l321_ext
            else -> R.string.gps_dev_neutral
        }
    )

    /** Fichiers venus d'une autre appli : les Alfano reconnus passent par importAlfano,
     *  sinon un seul fichier part vers RaceBoxImport. */
    fun importOther(ctx: Context, uris: List<Uri>, dayId: String) {
        // With an empty list no coroutine is launched.
        if (uris.isEmpty()) return
        PitBoxApp.scope.launch(Dispatchers.IO) {
            try {
                val alfano = mutableListOf<Uri>()
                val others = mutableListOf<Uri>()
                for (u in uris) {
                    // Seul le début du fichier sert à la détection.
                    val bytes = ctx.contentResolver.openInputStream(u)?.use { ins ->
                        val buf = ByteArray(4096); buf.copyOf(ins.read(buf).coerceAtLeast(0))
                    } ?: ByteArray(0)
                    // Detection sees at most the first 4096 bytes, and a single read may return
                    // fewer. A file whose stream cannot be opened is tested on an empty array.
                    if (Alfano.isZip(bytes) || Alfano.detect(String(bytes))) alfano += u else others += u
                }
                RunLog.i("racebox", "Import d'une autre appli : ${uris.size} fichier(s), dont ${alfano.size} Alfano")
                if (alfano.isNotEmpty() && others.isNotEmpty()) RunLog.w(
                    "racebox", "Import : ${others.size} fichier(s) non Alfano laissé(s) de côté (à importer à part)"
                )
                // Alfano files take priority. For example, with two Alfano files and one other,
                // importAlfano gets the two and the third is only reported in the log.
                if (alfano.isNotEmpty()) importAlfano(ctx, alfano, dayId)
                else others.firstOrNull()?.let {
                    // Un seul fichier hors Alfano est importé ; les autres sont signalés.
                    if (others.size > 1) RunLog.w("racebox",
                        "Import : ${others.size - 1} fichier(s) de plus non importé(s), un seul à la fois hors Alfano")
                    // start() est appelé sur le fil principal.
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        com.example.pitbox.RaceBoxImport.start(it, dayId)
                    }
                }
            } catch (e: Throwable) {
                // Any failure, including an error from detection, ends the whole batch with only
                // the exception class logged.
                RunLog.w("racebox", "Import d'une autre appli raté : ${e.javaClass.simpleName}")
            }
        }
    }

    /** Tours à choisir quand un import Alfano en trouve plusieurs. */
    val pick = mutableStateOf(null as Pair<List<Pair<String, String>>, String>?) // (tours, dayId)
    /**
     * This is set to true by importAlfano when no lap passes Alfano.detect.
     */
    val pickEmpty = mutableStateOf(false) // aucun tour Alfano reconnu

    fun importAlfano(ctx: Context, uris: List<Uri>, dayId: String) {
        if (uris.isEmpty()) return
        // Lecture sur le fil IO.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            try {
                val all = mutableListOf<Pair<String, String>>()
                for (uri in uris) {
                    // The query failing or returning no row falls back to the URI's last path
                    // segment, or an empty name.
                    val name = runCatching {
                        ctx.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
                    // A URI whose stream cannot be opened is skipped without a log entry.
                    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: continue
                    if (Alfano.isZip(bytes)) {
                        // A zip contributes one (name, text) pair per lap it holds, while a plain
                        // file contributes a single pair under its display name.
                        val zipTours = Alfano.fromZip(bytes)
                        RunLog.i("racebox", "Zip Alfano ouvert : ${zipTours.size} tour(s)")
                        all.addAll(zipTours)
                    } else all.add(name to String(bytes))
                }
                // Filtering happens after collection, so laps extracted from a zip are checked by
                // Alfano.detect as well.
                val list = all.filter { Alfano.detect(it.second) }
                // The three outcomes are chosen on Main because they touch Compose state. For
                // example, one lap imports straight away, while three laps set pick for the driver
                // to choose.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    if (list.isEmpty()) {
                        pickEmpty.value = true
                        RunLog.w("racebox", "Import Alfano : aucun tour reconnu")
                    } else if (list.size == 1) importPicked(ctx, list, dayId)
                    else pick.value = list to dayId
                }
            } catch (e: Throwable) {
                RunLog.w("racebox", "Import Alfano impossible : ${e.javaClass.simpleName}")
            }
        }
    }

    /** Les tours choisis sont réunis en une seule session. */
    fun importPicked(ctx: Context, files: List<Pair<String, String>>, dayId: String) {
        // Conversion et écriture sur le fil IO.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            try {
                val merged = Alfano.toRaceBoxCsvMulti(files)
                // The millisecond timestamp keeps successive merges from overwriting each other's
                // cache file.
                val f = java.io.File(ctx.cacheDir, "alfano_${System.currentTimeMillis()}.csv")
                f.writeText(merged)
                RunLog.i("racebox", "Alfano : ${files.size} tour(s) réunis en une session")
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    // The merged file is passed as a file URI to the same entry point used for
                    // non-Alfano imports.
                    RaceBoxImport.start(android.net.Uri.fromFile(f), dayId)
                }
            } catch (e: Throwable) {
                RunLog.w("racebox", "Import Alfano impossible : ${e.javaClass.simpleName}")
            }
        }
    }
}
