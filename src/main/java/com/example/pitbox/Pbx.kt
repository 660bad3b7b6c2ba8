package com.example.pitbox

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Partage de journée de roulage : un fichier PitBox leger qui rassemble une
 * journee, ses sessions et ses mesures.
 *
 * Format : zip `PitBox-<date>-<circuit>.pbx` avec un `pitbox.json` (format,
 * version, pseudo, date d'export, donnees) et un dossier `telemetry/`
 * contenant les mesures des sessions partagees.
 */
object Pbx {

    const val FORMAT = "pitbox-pbx"
    const val V = 1
    const val MIME = "application/vnd.pitbox.day"
    const val JSON = "pitbox.json"

    /**
     * Le plan d'une journee : la journee, sa voiture et les sessions choisies,
     * triees par numero. Les notes et reperes personnels sont toujours vides.
     *
     * Sans les reglages, la voiture perd ses specs, les sessions leurs reglages
     * et la journee ses pressions a froid. Les pneus ne suivent qu'avec les
     * reglages, et seulement si une session choisie s'en servait.
     */
    fun pack(
        d: PitData,
        dayId: String,
        sessionIds: Set<String>,
        withSetup: Boolean,
    ): PitData? {
        // An unknown day gives null, and build() then returns null too.
        val day = d.days.firstOrNull { it.id == dayId } ?: return null
        // A day whose car is not found still packs, with an empty cars list through listOfNotNull.
        val car = d.cars.firstOrNull { it.id == day.carId }?.let { c ->
            Car(
                id = c.id, name = c.name, model = c.model, year = c.year,
                adviceProfile = c.adviceProfile, weightKg = c.weightKg,
                specs = if (withSetup) c.specs else emptyMap(),
                gears = c.gears, rpmMax = c.rpmMax, redline = c.redline,
            )
        }
        val sessions = d.sessions
            .filter { it.dayId == dayId && it.id in sessionIds }
            .sortedBy { it.number }
            .map { s ->
                val base = s.copy(
                    notes = "", wxManual = "", quickNote = "", brakePadFront = "",
                    pressureCheckedAt = 0L, brakePadRear = "", tempCheckedAt = 0L, brakeCircuit = "",
                )
                // Without setup, per-session setup is reset to empty values of the same shape:
                // four corners, and three temperature points per tyre.
                if (withSetup) base else base.copy(
                    setup = emptyMap(), electronics = null,
                    cold = List(4) { null }, hot = List(4) { null },
                    pyro = List(4) { List(3) { null } },
                    cornerSettings = List(4) { "" },
                    predictionLearn = emptyMap(),
                )
            }
        // Les pneus ne servent qu'aux sessions choisies. Inutile d'en emporter s'il n'y en a pas.
        val sets = if (!withSetup) emptyList() else {
            // Sessions without a tyre set are ignored and shared sets are counted once. Ids
            // missing from tyreSets are dropped by mapNotNull.
            val setIds = sessions.map { it.tyreSetId }.filter { it.isNotEmpty() }.toSet()
            setIds.mapNotNull { id -> d.tyreSets.firstOrNull { it.id == id } }
        }
        val cleanDay = day.copy(
            weather = null, trackTemp = null,
            notes = "", pitNotes = "",
            pitSlots = emptyList(), jokers = emptyList(),
            racePressurePlan = emptyList(), racePressurePlanStatus = "",
            cat9Feelings = emptyList(),
            startCold = if (withSetup) day.startCold else List(4) { null },
            raceNotes = "",
        )
        return PitData(
            cars = listOfNotNull(car),
            tyreSets = sets,
            days = listOf(cleanDay),
            sessions = sessions,
        )
    }

    /**
     * Les fichiers telemetrie reellement references par les sessions embarquees.
     * Les noms vides ou contenant un separateur de chemin sont ignores.
     */
    fun files(p: PitData): List<String> =
        p.sessions
            .flatMap { listOf(it.telemetry, it.gpsFile, it.obdFile) }
            .filter { it.isNotBlank() && !it.contains('/') && !it.contains('\\') }
            .distinct()

    /** Le `pitbox.json` du zip. */
    fun manifest(p: PitData, pseudo: String, withSetup: Boolean, now: Long): JSONObject =
        JSONObject()
            .put("format", FORMAT)
            .put("v", V)
            .put("lot", "440")
            .put("exported", now)
            .put("pseudo", pseudo.trim().take(40))
            .put("withSetup", withSetup)
            .put("data", PitJson.write(p))

    /** `PitBox-2026-06-23-Le-Mans.pbx`, lisible. */
    fun fileName(p: PitData): String {
        val d = p.days.firstOrNull()
        // Accents are split off by NFD and the marks removed, then every other run of symbols
        // becomes one dash. "Nürburgring GP" becomes "Nurburgring-GP". The result is capped at 40
        // characters.
        val track = (d?.track ?: "")
            .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^A-Za-z0-9]+"), "-")
            .trim('-')
            .take(40)
        // Blank parts are dropped, so a day without date or track still gives "PitBox.pbx" and
        // never a doubled dash.
        return listOf("PitBox", d?.date ?: "", track)
            .filter { it.isNotBlank() }
            .joinToString("-") + ".pbx"
    }

    /**
     * Ecrit le zip. `file` resout une reference de telemetrie, nulle si absente.
     * Rend le nombre de mesures embarquees.
     */
    fun write(
        p: PitData,
        manifest: JSONObject,
        out: OutputStream,
        file: (String) -> File?,
    ): Int {
        var tel = 0
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(JSON))
            zip.write(manifest.toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // files() has already dropped blank names and names with '/' or '\\', so every entry
            // stays directly under telemetry/ and cannot point outside it.
            for (name in files(p)) {
                // A reference whose file cannot be resolved or no longer exists is skipped without
                // error, so the returned count can be lower than files(p).size.
                val f = file(name)?.takeIf { it.exists() } ?: continue
                zip.putNextEntry(ZipEntry("telemetry/$name"))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
                tel++
            }
        }
        return tel
    }

    /** Compose le fichier dans le cache, pret au partage. */
    fun build(
        ctx: Context,
        dayId: String,
        sessionIds: Set<String>,
        withSetup: Boolean,
        pseudo: String,
    ): File? {
        val p = pack(Repo.data, dayId, sessionIds, withSetup) ?: return null
        return build(ctx, p, withSetup, pseudo)
    }

    /** Compose le fichier pour un plan deja prepare. */
    private fun build(
        ctx: Context,
        p: PitData,
        withSetup: Boolean,
        pseudo: String,
    ): File? {
        // Any failure, including errors, is logged and turns into a null result.
        return try {
            fun telFile(name: String): File? {
                TelemetryStore.text(ctx, name)
                return TelemetryStore.file(ctx, name)
            }
            val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
            // Un seul fichier a la fois dans le partage, on vide l'ancien.
            dir.listFiles()?.forEach { it.delete() }
            val out = File(dir, fileName(p))
            val tel = out.outputStream().use { output ->
                write(p, manifest(p, pseudo, withSetup, System.currentTimeMillis()), output) {
                    telFile(it)
                }
            }
            RunLog.i(
                "pbx",
                "Fichier .pbx prêt : ${p.sessions.size} session(s), $tel fichier(s) de mesures, réglages ${if (withSetup) "oui" else "non"}, ${out.length() / 1024} ko",
            )
            out
        } catch (t: Throwable) {
            RunLog.e("pbx", "Fichier .pbx impossible", t)
            null
        }
    }

    /** Texte adresse a l'equipe : circuit et date, jamais rien de technique. */
    fun caption(ctx: Context, dayId: String): String {
        val c = AppLocale.wrap(ctx)
        val day = Repo.day(dayId) ?: return c.getString(R.string.pbx_caption_plain)
        // The locale comes from the wrapped context, so the long date follows the app language.
        val locale = c.resources.configuration.locales[0]
        val date = longDate(day.date, locale)
        return if (day.track.isBlank())
            c.getString(R.string.pbx_caption_date, date)
        else
            c.getString(R.string.pbx_caption, day.track, date)
    }

    /** Date longue. Reste brute si elle ne se lit pas. */
    fun longDate(iso: String, locale: Locale): String =
        runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d MMMM yyyy", locale)) }
            .getOrDefault(iso)

    /**
     * Ouvre la feuille Android. Le pilote choisit sa messagerie ou l'enregistre,
     * avec le nom de fichier intact et le type `.pbx` reconnu.
     *
     * @param caption texte adresse a l'equipe.
     */
    fun share(ctx: Context, f: File, caption: String = "") {
        try {
            // The authority must match the FileProvider declared as packageName + ".fileprovider",
            // or getUriForFile throws and only a warning is logged.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
            val send = Intent(Intent.ACTION_SEND)
                .setType(MIME)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, f.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (caption.isNotBlank()) send.putExtra(Intent.EXTRA_TEXT, caption)
            // NEW_TASK lets the chooser start from a context that is not an Activity.
            ctx.startActivity(Intent.createChooser(send, f.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            RunLog.i("pbx", "Fichier .pbx partagé")
        } catch (e: Exception) {
            RunLog.w("pbx", "Partage du .pbx impossible : ${e.javaClass.simpleName}")
        }
    }

    /**
     * Copie dans Téléchargements/PitBox via MediaStore.
     * Rend `false` si l'OS refuse.
     */
    fun saveToDownloads(ctx: Context, f: File): Boolean = try {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, f.name)
            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
            put(
                android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                android.os.Environment.DIRECTORY_DOWNLOADS + "/PitBox",
            )
        }
        val uri = ctx.contentResolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        // ok is true only if the insert returned a URI, the stream opened, and the copy finished.
        val ok = uri != null && ctx.contentResolver.openOutputStream(uri)?.use { o ->
            f.inputStream().use { i -> i.copyTo(o) }
            true
        } == true
        RunLog.i("pbx", if (ok) "Fichier .pbx enregistré dans Téléchargements/PitBox" else "Fichier .pbx pas enregistré")
        ok
    } catch (e: Exception) {
        RunLog.e("pbx", "Enregistrement du .pbx impossible", e)
        false
    }
}
