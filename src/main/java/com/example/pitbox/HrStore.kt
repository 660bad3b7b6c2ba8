package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.io.File

// Mesures cardio des tours, rangées à part, chiffrées en local et tenues
// hors des données synchronisées.
//
// Elles étaient stockées DANS le tour (setup["hr"]) : migrate() les en sort.
object HrStore {
    /** Mesures cardio d'un tour : maximum, moyenne et horodatage. */
    data class Hr(val max: Int, val avg: Int, val at: Long)

    private val backupLock = Mutex()

    /**
     * noBackupFilesDir is excluded from Android's automatic backup, unlike filesDir.
     */
    private fun local(ctx: Context) = File(ctx.noBackupFilesDir, "cardio.json")
    /** Fichier de la copie chiffrée du cardio, selon le réglage. */
    fun backupFile(ctx: Context) = if (Prefs.hrCloud) cloudFile(ctx) else File(ctx.noBackupFilesDir, "cardio.enc")
    internal fun cloudFile(ctx: Context) = File(ctx.filesDir, "private").also { it.mkdirs() }.let { File(it, "cardio.enc") }
    val never: Boolean get() = !Prefs.hrNas && !Prefs.hrCloud && !Prefs.sp.getBoolean("hr_online", false)

    fun toJson(m: Map<String, Hr>): String =
        JSONObject().apply {
            m.forEach { (id, h) ->
                put(id, JSONObject().put("max", h.max).put("avg", h.avg).put("at", h.at))
            }
        }.toString()

    // La sauvegarde de base emporte aussi les courbes cardio des tours.
    fun backupJson(m: Map<String, Hr>, traces: Map<String, String>): String =
        JSONObject()
            .put("v", 2)
            .put("hr", JSONObject(toJson(m)))
            .put("traces", JSONObject().also { t -> traces.forEach { (id, s) -> t.put(id, s) } })
            .toString()

    /** Lit aussi bien l'ancienne sauvegarde (mesures seules) que la nouvelle. */
    fun parseBackup(t: String): Pair<Map<String, Hr>, Map<String, String>> {
        val o = JSONObject(t)
        // A missing or older "v" (optInt gives 0) marks the old format, where the whole document
        // is the measure map and there are no traces.
        if (o.optInt("v") < 2) return fromJson(t) to emptyMap()
        val tr = o.optJSONObject("traces")
        // A missing "hr" or "traces" gives an empty map rather than an error.
        return fromJson(o.optJSONObject("hr")?.toString() ?: "{}") to
            (tr?.keys()?.asSequence()?.associateWith { tr.getString(it) } ?: emptyMap())
    }

    fun fromJson(t: String): Map<String, Hr> {
        val o = JSONObject(t)
        return buildMap {
            o.keys().asSequence().forEach { id ->
                o.getJSONObject(id).let { put(id, Hr(it.optInt("max"), it.optInt("avg"), it.optLong("at"))) }
            }
        }
    }

    fun all(ctx: Context): Map<String, Hr> = try {
        val f = local(ctx)
        if (!f.exists()) emptyMap()
        else Secrets.open(f.readText().trim()).ifBlank { null }?.let(::fromJson) ?: emptyMap()
    } catch (e: Exception) {
        RunLog.w("cardio", "Mesures cardio illisibles : ${e.javaClass.simpleName}")
        emptyMap()
    }

    fun get(ctx: Context, sessionId: String): Hr? = all(ctx)[sessionId]

    fun put(ctx: Context, sessionId: String, max: Int, avg: Int) =
        write(ctx, all(ctx) + (sessionId to Hr(max, avg, System.currentTimeMillis())))

    /**
     * Ajoute les mesures encore absentes en local.
     *
     * @return le nombre de tours ajoutés.
     */
    fun mergeIn(ctx: Context, m: Map<String, Hr>): Int {
        val cur = all(ctx)
        val add = m.filterKeys { it !in cur }
        if (add.isNotEmpty()) write(ctx, cur + add)
        return add.size
    }

    fun remove(ctx: Context, ids: Collection<String>) {
        val m = all(ctx)
        // Skipping the write also skips the backup refresh.
        if (ids.none(m::containsKey)) return
        write(ctx, m - ids.toSet())
    }

    private fun write(ctx: Context, m: Map<String, Hr>) {
        local(ctx).writeText(Secrets.seal(toJson(m)))
        refreshBackup(ctx)
    }

    // La copie chiffrée n'existe que si une sauvegarde est réglée et une
    // phrase secrète définie ; sinon elle est supprimée.

    fun refreshBackup(ctx: Context) {
        // The application context is used because the coroutine can outlive the caller.
        val c = ctx.applicationContext
        PitBoxApp.scope.launch(Dispatchers.IO) {
            // Une seule écriture de la copie à la fois.
            backupLock.withLock {
                try {
                    val pass = Prefs.hrPass
                    // A copy is kept only if some backup route is on (NAS, cloud or "hr_online")
                    // and the passphrase is non-empty.
                    val keep = !never && pass.isNotEmpty()
                    val target = backupFile(c)
                    // La copie n'a qu'UN domicile (l'autre en est vidé) ;
                    // désarmée, elle disparaît du tout.
                    listOf(cloudFile(c), File(c.noBackupFilesDir, "cardio.enc"))
                        .forEach { if (!(it == target && keep)) it.delete() }
                    val m = all(c)
                    // Both copies are already deleted at this point, so an empty store leaves no
                    // encrypted copy anywhere.
                    if (!keep || m.isEmpty()) return@withLock
                    // Écriture dans un fichier temporaire, puis renommage.
                    val tmp = File(target.parentFile, target.name + ".tmp")
                    tmp.writeText(KairosCrypto.encrypt(backupJson(m, HrTrace.allPlain(c)), pass))
                    // Some filesystems refuse to rename over an existing file, so the target is
                    // deleted and the rename tried once more.
                    if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
                } catch (e: Exception) {
                    RunLog.w("cardio", "Copie chiffrée du cardio impossible : ${e.javaClass.simpleName}")
                }
            }
        }
    }

    fun setBackups(ctx: Context, nas: Boolean, cloud: Boolean) {
        Prefs.hrNas = nas; Prefs.hrCloud = cloud
        RunLog.i("cardio", "Sauvegarde du cardio : " + when {
            nas && cloud -> "NAS + cloud" ; nas -> "NAS" ; cloud -> "cloud" ; else -> "jamais"
        })
        refreshBackup(ctx)
    }

    /** Restauration depuis une sauvegarde de base (phrase secrète exigée). */
    fun restore(ctx: Context, enc: String, pass: String): Boolean = try {
        val (m, traces) = parseBackup(KairosCrypto.decrypt(enc, pass).first)
        val restored = traces.count { (id, s) -> HrTrace.restore(ctx, id, s) }
        val cur = all(ctx)
        // N'écrase PAS une mesure déjà présente : la sauvegarde ne vient que
        // boucher les trous.
        write(ctx, cur + m.filterKeys { it !in all(ctx) })
        RunLog.i("cardio", "${m.size} mesure(s) cardio récupérée(s), $restored courbe(s)")
        true
    } catch (e: Exception) {
        RunLog.w("cardio", "Phrase secrète du cardio refusée")
        false
    }

    /**
     * Contenu de la copie chiffrée du cloud, seulement si aucune mesure
     * n'est en local.
     */
    fun cloudCopy(ctx: Context): String? {
        val f = cloudFile(ctx)
        return if (f.exists() && all(ctx).isEmpty()) f.readText() else null
    }

    /** Les mesures vivaient dans le setup des tours : on les range à part,
     *  on les chiffre, et on nettoie le journal et la corbeille. */
    fun migrate(ctx: Context) {
        // Only a file whose text starts with "{" counts as legacy plain JSON; anything else is
        // read through all().
        val old = listOf(local(ctx), File(File(ctx.filesDir, "private"), "cardio.json"))
            .firstOrNull { it.exists() && it.readText().trim().startsWith("{") }
        val m = old?.let { runCatching { fromJson(it.readText()) }.getOrNull() } ?: all(ctx)
        // The old plain copy under private/ is deleted even when there is nothing to migrate.
        File(File(ctx.filesDir, "private"), "cardio.json").delete()
        val olds = Repo.data.sessions.filter { "hr" in it.setup }
        if (old == null && olds.isEmpty()) return
        val mm = m.toMutableMap()
        olds.forEach { s ->
            val n = Regex("\\d+").findAll(s.setup["hr"] ?: "").map { it.value.toInt() }.toList()
            // An existing stored measure wins over the setup value.
            if (n.size >= 2 && s.id !in mm) mm[s.id] = Hr(n[0], n[1], s.updatedAt)
            Repo.saveSession(s.copy(setup = s.setup - "hr"))
        }
        write(ctx, mm)
        RunLog.i("cardio", "Mesures cardio rangées à part et chiffrées (${olds.size} sortie(s) des données synchronisées)")
        scrub(ctx)
    }

    /**
     * Unreadable files are skipped, and only changed files are rewritten.
     */
    private inline fun scrubClean(dir: File, fix: (String) -> String) = dir.listFiles()?.forEach { f ->
        try { f.readText().let { s -> fix(s).takeIf { it != s }?.let(f::writeText) } } catch (_: Exception) {}
    }

    /** Purge les traces cardio du journal et de la corbeille. Silencieux. */
    fun scrub(ctx: Context) {
        scrubClean(File(ctx.filesDir, "logs")) { it.replace(Regex("Cardio : maxi \\d+, moyen \\d+"), "Cardio : mesures retirées du journal") }
        // The trailing-comma form is removed first, then the leading-comma one, so the JSON stays
        // valid whether the field was first, middle or last.
        scrubClean(File(ctx.filesDir, "trash")) { it.replace(Regex("\"hr\":\"cardio[^\"]*\","),"").replace(Regex(",?\"hr\":\"cardio[^\"]*\""),"") }
    }
}
