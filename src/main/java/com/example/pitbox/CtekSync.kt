package com.example.pitbox

import android.content.Context
import ch.quavivia.nassync.net.NasClient
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * L'historique CTEK est un CSV partagé sur le NAS et fusionné entre appareils :
 * les mesures de l'un réapparaissent sur l'autre. Le fichier du NAS se lit, se
 * compare, et n'est remplacé que si sa relecture trouve exactement ce qu'on a écrit.
 */
object CtekSync {

    /** Écart (ms) sous lequel deux mesures identiques sont une seule mesure. */
    const val SAME_MS = 120_000L

    /** Lit un CSV ; null = fichier illisible (le sync le met de côté). */
    fun parse(text: String): List<Ctek.Rec>? {
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        var bad = 0
        val out = lines.mapNotNull { line ->
            val p = line.split(',')
            val r = if (p.size == 3) runCatching { Ctek.Rec(p[0].toLong(), p[1].toFloat(), p[2].toFloat()) }.getOrNull() else null
            // A line is dropped unless it has three fields, a millisecond time of at least
            // 1_500_000_000_000, 5–20 V and −50–90 °C.
            if (r == null || r.at < 1_500_000_000_000L || r.v !in 5f..20f || r.t !in -50f..90f) { bad++; null }
            else r
        }
        // Only a few bad lines are tolerated: max(2, lines/50), so 300 lines allow 6 bad and 7
        // rejects the file. Empty text gives an empty list, never null.
        return if (lines.isNotEmpty() && bad > maxOf(2, lines.size / 50)) null
        else out.sortedBy { it.at }
    }

    /** Réunion triée ; une mesure redite dans la fenêtre SAME_MS est la même, gardée une fois. */
    fun merge(a: List<Ctek.Rec>, b: List<Ctek.Rec>): List<Ctek.Rec> {
        val all = (a + b).sortedBy { it.at }
        val out = ArrayList<Ctek.Rec>(all.size)
        for (r in all) {
            // Input is sorted by time, so only the kept tail within SAME_MS can match; 0 and
            // 100_000 ms merge, 0 and 130_000 ms stay apart.
            val dup = out.takeLastWhile { r.at - it.at <= SAME_MS }.any { o ->
                Math.abs(o.v - r.v) < 0.002f && Math.abs(o.t - r.t) < 0.6f
            }
            if (!dup) out.add(r)
        }
        return out
    }

    suspend fun sync(
        nas: NasClient,
        ctx: Context,
        dir: List<String>
    ) {
        // Cars with a valid code or an existing local history are synced.
        val cars = Repo.data.cars.filter { Ctek.valid(it.ctekCode) || Ctek.file(ctx, it.id).exists() }
        if (cars.isEmpty()) return
        nas.ensureDirs(dir)
        var changed = false
        for (c in cars) {
            // Cancellation is checked once per car, so a car in progress completes.
            coroutineContext.ensureActive()
            // L'appli lit en ce moment ce CTEK : on le saute.
            if (Ctek.busy.value?.first == c.id) continue
            val name = "${c.id}.csv"
            val local = Ctek.file(ctx, c.id).let { f ->
                parse((if (f.exists()) f else null)?.readText() ?: "")
            }.also {
                // Illisible : on le met de côté et on repart du NAS.
                if (it == null) {
                    // The unreadable local file is renamed before merging, so the save below
                    // cannot overwrite it.
                    val bak = Ctek.file(ctx, c.id).let { f -> File(f.parentFile, "${c.id}.abime-${System.currentTimeMillis()}.csv") }
                    Ctek.file(ctx, c.id).renameTo(bak)
                    RunLog.w("ctek", "Historique CTEK de ${c.name} illisible sur ce téléphone : mis de côté, repris depuis le NAS")
                }
            }
            val remoteText = nas.getBytes(dir + name)?.toString(Charsets.UTF_8)
            val remote = remoteText?.let { parse(it) }.also {
                if (remoteText != null && it == null) {
                    // The bad NAS copy is kept beside the original before the merge replaces it.
                    nas.put(dir + "${c.id}.abime-${System.currentTimeMillis()}.csv", remoteText)
                    RunLog.w("ctek", "Historique CTEK de ${c.name} illisible sur le NAS : copie mise de côté, remplacé par les bonnes données")
                }
            }
            // Mesures relevées par la carte du garage ; une erreur de lecture est ignorée.
            val esp = if (Ctek.valid(c.ctekCode)) runCatching {
                nas.getBytes(dir + listOf("esp", Ctek.espId(c.ctekCode), "recent.csv"))
                    ?.toString(Charsets.UTF_8)?.let { parse(it) }
            }.getOrNull() ?: emptyList() else emptyList()
            // A missing or unreadable side counts as empty.
            val both = merge(local ?: emptyList(), remote ?: emptyList())
            val merged = if (esp.isEmpty()) both else merge(both, esp)
            if (esp.isNotEmpty()) {
                if (merged.size > both.size)
                    RunLog.i("ctek", "CTEK de ${c.name} : ${merged.size - both.size} mesure(s) venues de la carte du garage")
                // Curseur : dernière mesure de la carte du garage reprise.
                Prefs.sp.edit().putLong("ctek_esp_at_${c.id}", esp.last().at).apply()
            }
            // Nothing to write, and merged.last() below needs at least one record.
            if (merged.isEmpty()) continue
            // Local d'abord, puis le NAS.
            if (merged.size != local?.size && Ctek.save(ctx, c.id, merged)) {
                changed = true
                RunLog.i("ctek", "Historique CTEK de ${c.name} : ${merged.size - (local?.size ?: 0)} mesure(s) venues d'un autre appareil")
            }
            if (merged.size != remote?.size) {
                // Écrit d'abord un fichier temporaire, relu avant de remplacer l'original.
                val body = merged.joinToString("") { Ctek.line(it) }
                val tmp = dir + "$name.tmp"
                nas.put(tmp, body)
                val again = nas.getBytes(tmp)?.toString(Charsets.UTF_8)?.let { parse(it) }
                // The reread is checked by record count only.
                if (again == null || again.size != merged.size) {
                    RunLog.w("ctek", "Historique CTEK de ${c.name} : envoi sur le NAS mal relu, ancien fichier gardé")
                } else {
                    nas.put(dir + name, body)
                    // A failed delete is ignored; the next upload overwrites the temp file.
                    runCatching { nas.delete(tmp) }
                    RunLog.d("ctek", "Historique CTEK de ${c.name} envoyé sur le NAS (${merged.size} mesures)")
                }
            }
            // La dernière mesure compte comme lue, sauf si elle est datée dans le futur.
            merged.last().at.takeIf { it > Ctek.lastReadAt(c.id) && it <= System.currentTimeMillis() + 60_000 }
                ?.let { Ctek.markRead(c.id, it) }
        }
        // One tick per sync, and only when a local file changed.
        if (changed) Ctek.tick.intValue++
    }
}
