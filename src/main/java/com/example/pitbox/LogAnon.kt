package com.example.pitbox

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import ch.quavivia.nassync.net.NasClient
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Journal pour le support, sans données personnelles.
 *
 * Le journal local reste complet : seuls ses exports sont nettoyés, sur une copie faite au
 * moment de partager.
 *
 * Ce qui est retiré dans tous les cas : les noms fournis (identifiant, mot de passe et hôtes
 * du NAS, nom de l'appareil), les adresses e-mail, les adresses web, les adresses IP et les
 * noms d'hôte de NAS en DNS dynamique.
 *
 * Le mode renforcé retire en plus les lieux (pistes, organisateurs, noms et modèles des
 * autos), les coordonnées GPS, les UUID et les empreintes hexadécimales.
 */
object LogAnon {

    fun clean(text: String, names: List<String>, strong: Boolean, places: List<String> = emptyList()): String {
        var t = text
        // Du plus long au plus court, pour qu'un nom n'en cache pas un autre.
        for (n in names.filter { it.length >= 3 }.sortedByDescending { it.length }) {
            // Names shorter than three characters are never replaced, and matching ignores case.
            t = t.replace(n, "‹nom›", ignoreCase = true)
        }
        t = t.replace(Regex("""[\w.+-]+@[\w-]+(\.[\w-]+)+"""), "‹e-mail›")
        // Schéma et hôte d'une adresse web.
        t = t.replace(Regex("""\bhttps?://[^\s/]+"""), "‹adresse›")
        t = t.replace(Regex("""\b(\d{1,3}\.){3}\d{1,3}\b"""), "‹ip›")
        // IPv6 : moins courante dans ce journal, mais à ne pas laisser passer.
        t = t.replace(Regex("""\b(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}\b|\b(?:[0-9a-fA-F]{1,4}:)*[0-9a-fA-F]{1,4}::(?:[0-9a-fA-F]{1,4}:)*[0-9a-fA-F]{0,4}"""),
            "‹ip›")
        // Hôtes de NAS en DNS dynamique, qui peuvent apparaître sans figurer dans les réglages.
        t = t.replace(Regex("""\b[\w-]+\.(synology\.me|quickconnect\.to|myds\.me|diskstation\.me|dyndns\.org|duckdns\.org|ddns\.net)\b""",
            RegexOption.IGNORE_CASE), "‹nas›")
        if (strong) {
            for (p in places.filter { it.length >= 3 }.sortedByDescending { it.length }) {
                t = t.replace(p, "‹lieu›", ignoreCase = true)
            }
            // Position GPS écrite en clair : au moins quatre décimales.
            t = t.replace(Regex("""-?\b\d{1,3}\.\d{4,}\b"""), "‹gps›")
            // UUID, puis empreintes (octets hexadécimaux séparés par « : »).
            t = t.replace(Regex("""\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\b""",
                RegexOption.IGNORE_CASE), "‹id›")
            // Uppercase only, and at least 16 bytes, so shorter colon-separated hex is kept.
            t = t.replace(Regex("""\b[0-9A-F]{2}(:[0-9A-F]{2}){15,}\b"""), "‹empreinte›")
        }
        return t
    }

    fun build(ctx: Context, days: Int, strong: Boolean): File {
        // Identifiants du NAS, nom de l'appareil et hôtes du NAS.
        val names = listOf(Prefs.nasUser, Prefs.deviceName, Prefs.nasPass) +
            listOf(Prefs.nasUrl1, Prefs.nasUrl2).map { NasClient.hostOf(it) }
        // Lieux, retirés en renforcé : pistes, organisateurs, noms et modèles des autos.
        val places = Repo.data.days.flatMap { listOf(it.track, it.organizer) } +
            Repo.data.cars.flatMap { listOf(it.name, it.model) }
        // days = 1 keeps only today, and days = 7 keeps today and the six days before.
        val cutoff = LocalDate.now().minusDays(days - 1L)
        val sb = StringBuilder()
        sb.append("PitBox 29.11.2026 07:34 +01:00 · Android ${Build.VERSION.RELEASE} · ")
            .append(if (strong) "renforcé" else "standard")
            .append(" · fuseau ").append(ZoneId.systemDefault().id).append("\n\n")

        // Le bloc GoPro du jour, placé en tête de l'export.
        val goproToday = goproBlock(todayLines())
        // goproBlock starts with a blank line, which is dropped at the top of the export.
        if (goproToday.isNotEmpty()) sb.append(clean(goproToday.trimStart(), names, strong, places)).append("\n\n")

        for (d in RunLog.days().sortedBy { it }) {
            if (d.isBefore(cutoff)) continue
            val f = RunLog.fileFor(d)
            if (!f.exists()) continue
            sb.append("===== ").append(d).append(" =====\n")
            sb.append(clean(f.readText(), names, strong, places)).append('\n')
        }
        val out = File(File(ctx.filesDir, "logs"), "partage/PitBox_journal_${LocalDate.now()}.txt")
        out.parentFile?.mkdirs()
        // The file name carries only the date, so a rebuild on the same day replaces the earlier
        // export.
        out.parentFile?.listFiles()?.forEach { it.delete() } // un seul export à la fois
        out.writeText(sb.toString())
        return out
    }

    /** Seconde du jour portée par une ligne, ou null. */
    fun secOf(line: String): Int? {
        // Only an "hh:mm:ss" prefix counts. "07:34:10" gives 7·3600 + 34·60 + 10 = 27250.
        val m = Regex("^(\\d{2}):(\\d{2}):(\\d{2})").find(line) ?: return null
        val (h, mi, s) = m.destructured
        return h.toInt() * 3600 + mi.toInt() * 60 + s.toInt()
    }

    /**
     * Les lignes utiles pour comprendre l'incident.
     *
     * La fenêtre est temporelle : le plantage le plus récent (s'il a eu lieu dans la
     * demi-heure) et la minute qui le précède. Sans plantage, les cinq dernières minutes.
     */
    fun problemLines(lines: List<String>, nowSec: Int): List<String> {
        // On groupe en blocs : une trace s'étend sur plusieurs lignes, et l'en-tête seul
        // ne dit pas grand-chose sans son contenu.
        val blocks = mutableListOf<Pair<Int, MutableList<String>>>()
        for (l in lines) {
            val s = secOf(l)
            // Unstamped lines join the previous block. Before any stamped line, they open a block
            // at second 0.
            if (s == null && blocks.isNotEmpty()) blocks.last().second.add(l)
            else blocks.add((s ?: 0) to mutableListOf(l))
        }
        val crash = blocks.lastOrNull { it.second.first().contains("[plantage]") }
            ?.takeIf { nowSec - it.first <= 1800 }
        // With a recent crash the window is the 60 s before it up to the crash itself (crash at
        // 36000 gives 35940..36000). Without one it is the last 300 s with no upper bound (now
        // 36000 gives 35700..).
        val from = (crash?.first ?: nowSec) - if (crash != null) 60 else 300
        val to = crash?.first ?: Int.MAX_VALUE
        return blocks.filter { it.first in from..to }
            .sortedBy { it.first }
            .flatMap { it.second }
    }

    /** Les lignes GoPro qui signalent un souci ou l'état du Wi-Fi de la GoPro. */
    fun goproLines(lines: List<String>): List<String> = lines.filter { line ->
        line.contains("[gopro]") && (
            line.contains(" AVERT ") || line.contains(" ERREUR ") ||
                line.contains("Aperçu GoPro") ||
                line.contains("Wi-Fi de la GoPro"))
    }

    /** Le paragraphe GoPro du jour, ou une chaîne vide s'il n'y a rien à raconter. */
    fun goproBlock(lines: List<String>): String {
        val g = goproLines(lines)
        // The header count is every matching line, even when only the last 80 are shown.
        return if (g.isEmpty()) "" else "\n\n===== Soucis GoPro du jour (${g.size}) =====\n" +
            g.takeLast(80).joinToString("\n")
    }

    /**
     * Les lignes du jour qui parlent de session : enregistrements, mémoire, RaceBox absente,
     * état de la RaceBox, départs et plantages.
     */
    fun sessionLines(lines: List<String>): List<String> = lines.filter { line ->
        (line.contains("[rbble]") && (line.contains("Enregistrement") || line.contains("Session") ||
            line.contains("Mémoire") || line.contains("mémoire") || line.contains("RaceBox absente") ||
            line.contains("GPS du téléphone") || line.contains(" AVERT ") || line.contains(" ERREUR "))) ||
            line.contains("[racebox]") ||
            line.contains("[depart]") ||
            line.contains("[plantage]")
    }

    fun sessionBlock(lines: List<String>): String {
        val g = sessionLines(lines)
        return if (g.isEmpty()) "" else "\n\n===== Sessions du jour (${g.size}) =====\n" +
            g.takeLast(80).joinToString("\n")
    }

    fun todayLines(): List<String> {
        val f = RunLog.fileFor(java.time.LocalDate.now())
        return if (f.exists()) f.readLines() else emptyList()
    }

    /**
     * Journal réduit pour un problème en cours : les lignes de l'incident, puis les sessions
     * et les soucis GoPro du jour, nettoyés en mode standard.
     */
    fun shareProblem(ctx: Context) {
        // Standard mode, so no places are passed and only the always-removed items are cleaned.
        val strong = false
        val names = listOf(Prefs.nasUser, Prefs.deviceName, Prefs.nasPass) +
            listOf(Prefs.nasUrl1, Prefs.nasUrl2).map { NasClient.hostOf(it) }
        val today = RunLog.fileFor(java.time.LocalDate.now())
        val lines = if (today.exists()) today.readLines() else emptyList()
        val kept = problemLines(lines, java.time.LocalTime.now().toSecondOfDay())
        // Lines already kept are compared by text, so an identical line elsewhere in the day is
        // also left out of both blocks.
        val body = kept.joinToString("\n") + sessionBlock(lines.filter { it !in kept }) +
            goproBlock(lines.filter { it !in kept })
        // En-tête : fabricant, modèle et version d'Android.
        val text = "PitBox 29.11.2026 07:34 +01:00 · ${Build.MANUFACTURER} ${Build.MODEL} · " +
            "Android ${Build.VERSION.RELEASE}\n\n" + clean(body, names, strong)
        try {
            // Keeps the first 60000 characters, where the incident lines sit. share() keeps the
            // end instead.
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text.take(60_000))
                .putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.logs_problem_subject))
            ctx.startActivity(Intent.createChooser(intent,
                ctx.getString(R.string.logs_problem)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            // Only the exception class name is logged, never its message.
            RunLog.w("journal", "Partage du problème impossible : ${e.javaClass.simpleName}")
        }
    }

    /** Enregistre le journal allégé dans Téléchargements (via MediaStore) ; true si l'écriture a réussi. */
    fun save(ctx: Context, f: File): Boolean = try {
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, f.name)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        // Without a MediaStore entry nothing is written and the result is false.
        if (uri == null) false
        else resolver.openOutputStream(uri)?.use { out -> f.inputStream().use { it.copyTo(out) }; true } ?: false
    } catch (e: Exception) { RunLog.e("journal", "Enregistrement du journal anonymisé impossible", e); false }

    fun share(ctx: Context, f: File) {
        try {
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and sharing is only logged.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, uri)
                // Le texte accompagne la pièce jointe, borné à sa fin.
                .putExtra(Intent.EXTRA_TEXT, runCatching { f.readText() }.getOrDefault("").takeLast(90_000))
                .putExtra(Intent.EXTRA_SUBJECT, f.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.logs_share))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { RunLog.w("journal", "Partage du journal impossible : ${e.javaClass.simpleName}") }
    }
}
