package com.example.pitbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

// Import des fichiers .pbx :
//   - intégrer à mes sessions : fusion par id (lecture faite AVANT) ;
//   - garder comme session d'ami : stockage dans un dossier à part ;
//   - supprimer une session d'ami.
object PbxImport {

    // Fichier reçu, en attente de traitement.
    val pending = mutableStateOf<Uri?>(null)

    fun start(uri: Uri) { pending.value = uri; RunLog.i("pbx", "Fichier .pbx reçu") }

    // Nom en .pbx, sinon zip contenant un pitbox.json.
    fun claims(ctx: Context, uri: Uri): Boolean = try {
        val name = runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: ""
        name.endsWith(".pbx", true) ||
            ctx.contentResolver.openInputStream(uri)?.use { zipHasManifest(it) } ?: false
    } catch (_: Throwable) { false }

    fun zipHasManifest(s: InputStream): Boolean = try {
        ZipInputStream(s).use { zis ->
            generateSequence { zis.nextEntry }.any { it.name == "pitbox.json" }
        }
    } catch (_: Throwable) { false }

    class Parsed(
        val pseudo: String, val lot: String, val exported: Long,
        val data: PitData, val files: Map<String, ByteArray>,
    )

    // Lecture tout-ou-rien (round-trip PitJson) ; null = fichier inexploitable.
    fun read(input: InputStream): Parsed? = runCatching {
        var manifest: String? = null
        val files = LinkedHashMap<String, ByteArray>()
        ZipInputStream(input).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    val bytes = zis.readBytes()
                    when {
                        e.name == "pitbox.json" -> manifest = bytes.decodeToString()
                        e.name.startsWith("telemetry/") ->
                            safeName(e.name.removePrefix("telemetry/"))?.let { files[it] = bytes }
                    }
                }
                e = zis.nextEntry
            }
        }
        val o = JSONObject(manifest ?: return@runCatching null)
        if (o.optString("format") != "pitbox-pbx") return@runCatching null
        val data = PitJson.read(o.getJSONObject("data"))
        // Un export sans journée est refusé.
        if (data.days.isEmpty()) return@runCatching null
        Parsed(o.optString("pseudo").trim().take(40), o.optString("lot"),
            o.optLong("exported"),
            // Ces deux champs ne sont jamais repris d'un import.
            data.copy(missions = emptyList(), knownLaps = emptyMap()), files)
    }.getOrNull()

    // Nom de fichier simple : ni chemin, ni nom caché.
    fun safeName(n: String): String? =
        n.takeIf { it.isNotBlank() && '/' !in it && '\\' !in it && it != "." && it != ".." && !it.startsWith(".") }

    // ---- Fusion « mes sessions » : ajoute ce qui manque, par id ------------
    fun mergeMine(cur: PitData, p: PitData): Pair<PitData, Int> {
        val now = System.currentTimeMillis()
        val newCars = p.cars.filter { j -> cur.cars.none { it.id == j.id } }.map { it.copy(updated = now) }
        val newSets = p.tyreSets.filter { j -> cur.tyreSets.none { it.id == j.id } }.map { it.copy(updated = now) }
        val newDays = p.days.filter { j -> cur.days.none { it.id == j.id } }.map { it.copy(updated = now) }
        val newSess = p.sessions.filter { j -> cur.sessions.none { it.id == j.id } }.map { it.copy(updated = now) }
        val out = cur.copy(cars = cur.cars + newCars, tyreSets = cur.tyreSets + newSets,
            days = cur.days + newDays, sessions = cur.sessions + newSess)
        return out to newSess.size
    }

    fun importMine(ctx: Context, p: Parsed): Int {
        var added = 0
        Repo.update { cur -> mergeMine(cur, p.data).let { (out, n) -> added = n; out } }
        // Télémétrie copiée sous son nom d'origine, sans écraser l'existant.
        p.files.forEach { (name, bytes) ->
            val f = TelemetryStore.file(ctx, name)
            if (!f.exists()) f.writeBytes(bytes)
        }
        RunLog.i("pbx", "Fichier .pbx ajouté à mes sessions : $added session(s), ${p.files.size} fichier(s) de mesures")
        return added
    }

    // ---- Sessions d'ami : stockage à part (files/friends/<id>/) -------------
    private fun friendsDir(ctx: Context) = File(ctx.filesDir, "friends").apply { mkdirs() }

    fun importFriend(ctx: Context, p: Parsed, pseudo: String): String {
        val id = "f" + System.currentTimeMillis()
        val dir = File(friendsDir(ctx), id).apply { mkdirs() }
        File(dir, "pitbox.json").writeText(JSONObject()
            .put("format", "pitbox-pbx").put("v", 1)
            .put("lot", p.lot).put("exported", p.exported)
            .put("pseudo", pseudo.trim().take(40))
            .put("data", PitJson.write(p.data)).toString())
        File(dir, "telemetry").mkdirs()
        p.files.forEach { (name, bytes) -> File(File(dir, "telemetry"), name).writeBytes(bytes) }
        tick.value++
        FriendDays.load(ctx)
        RunLog.i("pbx", "Session d'ami gardée : ${p.data.sessions.size} session(s)")
        return id
    }

    data class Friend(
        val id: String, val pseudo: String, val track: String, val circuitId: String,
        val date: String, val car: String, val laps: Int,
        val best: Long?, val stat: LapStat?,
    )

    fun summary(id: String, pseudo: String, d: PitData): Friend {
        val day = d.days.first()
        val all = d.sessions.flatMap { s -> s.laps.mapIndexed { i, l -> Triple(s, i, l) } }
        val best = all.minByOrNull { it.third }
        val stat = best?.let { (s, i, _) -> s.lapStats.find { it.lap == i + 1 } }
        return Friend(id, pseudo, day.track, day.circuitId, day.date, d.cars.firstOrNull()?.run {
            listOf(model, year).filter { it.isNotBlank() }.joinToString(" ").ifBlank { name }
        } ?: "", all.size, best?.third, stat)
    }

    fun friends(ctx: Context): List<Friend> =
        friendsDir(ctx).listFiles().orEmpty().mapNotNull { dir ->
            runCatching {
                val o = JSONObject(File(dir, "pitbox.json").readText())
                summary(dir.name, o.optString("pseudo"), PitJson.read(o.getJSONObject("data")))
            }.getOrNull()
        }.sortedByDescending { it.date }

    fun deleteFriend(ctx: Context, id: String) {
        safeName(id)?.let { File(friendsDir(ctx), it).deleteRecursively() }
        tick.value++
        FriendDays.load(ctx)
        RunLog.i("pbx", "Session d'ami supprimée")
    }

    // Mon record du même circuit (même piste en secours) pour l'écart.
    fun myBest(cur: PitData, circuitId: String, track: String): Pair<Long, LapStat?>? {
        val ids = cur.days.filter {
            (circuitId.isNotEmpty() && it.circuitId == circuitId) ||
                (circuitId.isEmpty() && it.track.equals(track, true) && track.isNotBlank())
        }.map { it.id }.toSet()
        val pool = cur.sessions.filter { it.dayId in ids }
        val all = pool.flatMap { s -> s.laps.mapIndexed { i, l -> Triple(s, i, l) } }
        val best = all.minByOrNull { it.third } ?: return null
        val stat = best.first.lapStats.find { it.lap == best.second + 1 }
        return best.third to stat
    }

    val tick = mutableIntStateOf(0)  // incrémenté à chaque changement des sessions d'ami
}
