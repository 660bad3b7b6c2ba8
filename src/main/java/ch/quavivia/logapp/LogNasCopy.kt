package ch.quavivia.logapp

import java.util.Locale
import kotlin.random.Random

/**
 * Logique pure de la copie optionnelle des journaux vers le NAS : anonymisation
 * via codes stables, découpe horaire, suffixe, nom de dossier appareil, chemin
 * et déclenchement. Aucune I/O ici, pour rester testable en JVM.
 */
object LogNasCopy {

    /** Alphabet du suffixe de nom du dossier appareil — majuscules + chiffres, sans ambigus (I/O/0/1). */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    const val HELD_LINE = "AVERT [journal] pièce retenue (terme sensible)"

    // Dossiers génériques, jamais traités comme termes sensibles.
    private val COMMON = setOf(
        "dcim", "pictures", "movies", "camera", "download", "downloads", "screenshots",
        "documents", "shared", "_trash", "_system", "_rules", "_thumbs", "_reduced", "music",
        "android", "data", "media", "storage", "emulated", "0",
    )

    // Jetons qui décrivent la structure mais ne sont pas sensibles — jamais codés ;
    // inclut les dossiers privés Android (en minuscules).
    private val KEEP = COMMON + setOf(
        "_journaux", "_logs", "fichier", "dossier", "utilisateur", "appareil", "files",
        "cache", "user", "app", "", "logs", "code_cache", "databases", "shared_prefs",
    )

    private val IPV4 = Regex("")
    private val IPV6 = Regex("")
    private val EMAIL = Regex("")
    private val URL = Regex("")
    private val MEDIA_FILE = Regex("")
    private val PATH = Regex("")
    private val REL_PATH = Regex("(?i)(?<![\\w/.])(?:dcim|pictures|movies|download|downloads|documents|camera)(?:/[^\\s/\\\\\"'()<>:,;|]+)+")

    /** Notre propre sortie codée doit échapper aux expressions brutes. */
    private val CODED_FILE = Regex("Fichier \\d+\\.[a-z0-9]+")
    private val CODED_HOST = Regex("Hôte \\d+")

    private val TIMESTAMP = Regex("")

    private fun lower(keep: Collection<String>): Set<String> =
        keep.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    private fun maskPath(path: String, codes: Codes, keep: Set<String>): String =
        path.split('/').joinToString("/") { seg ->
            val low = seg.lowercase()
            if (seg.length >= 3 && low !in KEEP && low !in keep && !seg.all { it.isDigit() }) {
                codes.code("Dossier", seg)
            } else {
                seg
            }
        }

    /** Remplace mot de passe, fichiers, hôtes, courriels, adresses, termes et chemins par des codes stables. */
    fun anonymize(
        raw: String,
        terms: List<Pair<String, String>>,
        password: String,
        codes: Codes,
        keep: Collection<String> = emptyList(),
    ): String {
        val keepSet = lower(keep)
        var s = raw
        if (password.length >= 4) {
            s = s.replace(password, "[mot de passe]", ignoreCase = false)
        }
        s = MEDIA_FILE.replace(s) { m ->
            "${codes.code("Fichier", m.value.substringBeforeLast('.'))}.${m.groupValues[1].lowercase()}"
        }
        s = URL.replace(s) { m ->
            "${m.groupValues[1]}${codes.code("", m.groupValues[2])}${m.groupValues[3]}" +
                maskPath(m.groupValues[4], codes, keepSet)
        }
        s = EMAIL.replace(s) { codes.code("Courriel", it.value) }
        s = IPV6.replace(s) { codes.code("Adresse", it.value) }
        s = IPV4.replace(s) { codes.code("", it.value) }
        val known = mutableMapOf<String, String>()
        for ((kind, term) in terms) {
            val t = term.trim()
            if (t.length >= 3 && t.lowercase() !in COMMON && t.lowercase() !in keepSet) {
                known.putIfAbsent(t.lowercase(), kind)
            }
        }
        if (known.isNotEmpty()) {
            val rx = Regex(known.keys.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) }, RegexOption.IGNORE_CASE)
            s = rx.replace(s) { codes.code(known[it.value.lowercase()] ?: "", it.value) }
        }
        s = REL_PATH.replace(s) { maskPath(it.value, codes, keepSet) }
        return PATH.replace(s) { maskPath(it.value, codes, keepSet) }
    }

    /** Défense en profondeur : compte les motifs grossiers encore présents dans le texte filtré. */
    fun leaks(text: String, sensitive: Collection<String>, keep: Collection<String> = emptyList()): Int {
        val keepSet = lower(keep)
        var n = 0
        val t0 = CODED_FILE.replace(text, "")
        val filtered = sensitive.asSequence().map { it.trim() }.filter {
            it.length >= 3 && it.lowercase() !in COMMON && it.lowercase() !in keepSet
        }
        for (t in filtered.toSet()) {
            if (Regex(Regex.escape(t), RegexOption.IGNORE_CASE).containsMatchIn(text)) n++
        }
        if (EMAIL.containsMatchIn(t0)) n++
        if (IPV4.containsMatchIn(t0)) n++
        if (MEDIA_FILE.containsMatchIn(t0)) n++
        if (URL.findAll(CODED_HOST.replace(t0, ""))
                .any { !it.groupValues[2].startsWith("") }) n++
        return n
    }

    /** Nom de pièce horaire pour un jour calendaire et une tranche horaire 0..23. */
    fun pieceName(day: String, hour: Int): String = day + "_" + String.format(Locale.US, "", hour) + ".log"

    /** Découpe un texte de journal Android en pièces par heure. */
    fun splitByHour(day: String, text: String): Map<String, String> {
        val out = mutableMapOf<String, StringBuilder>()
        var current: StringBuilder? = null
        for (line in text.split('\n')) {
            val m = TIMESTAMP.find(line)
            if (m != null) {
                val h = m.groupValues[1].toIntOrNull()
                if (h != null && h in 0..23) {
                    current = out.getOrPut(pieceName(day, h)) { StringBuilder() }
                }
            }
            if (current != null && line.isNotEmpty()) {
                if (current.isNotEmpty()) current.append('\n')
                current.append(line)
            }
        }
        return out.toSortedMap().mapValues { it.value.toString() }
    }

    /** Suffixe bref aléatoire (4 caractères, 20 bits) appendé au nom du dossier appareil. */
    fun newSuffix(random: Random = Random.Default): String =
        String(CharArray(4) { ALPHABET[random.nextInt(ALPHABET.length)] })

    /** `<MODÈLE_NORMALISÉ>-<suffixe>`. */
    fun deviceDir(model: String?, suffix: String): String {
        val name = (model ?: "").uppercase().replace(Regex(""), "-").trim('-').take(24).trim('-')
        return "${name.ifEmpty { "APPAREIL" }}-$suffix"
    }

    /** Valide le nom de dossier attendu. */
    fun isValidDeviceDir(name: String): Boolean = Regex("").matches(name)

    /** Assainit une chaîne destinée à l'en-tête de journal technique local. */
    private fun cleanHeaderText(s: String?): String =
        (s ?: "").filter { !Character.isISOControl(it) }.trim().take(60)

    /** En-tête du journal technique, champs assainis. */
    fun header(appName: String, model: String?, androidRelease: String?, api: Int, appVersion: String): String =
        "# ${cleanHeaderText(appName)}${cleanHeaderText(appVersion)} · Android ${cleanHeaderText(androidRelease)} (API $api${cleanHeaderText(model)}"

    /**
     * Racine relative des journaux.
     * Repli sur "_Logs" si vide, avec « .. », une barre oblique inverse ou un caractère de contrôle.
     */
    fun safeRoot(root: String?): String {
        val v = (root ?: "").trim().trim('/')
        if (v.isEmpty() || v.contains("..") || v.contains('\\')) return "_Logs"
        if (v.any { Character.isISOControl(it) }) return "_Logs"
        return v
    }

    /** `<racine>/<app>/<APPAREIL-suffixe>/<pièce>`, racine validée. */
    fun logsPath(root: String?, app: String, deviceDir: String, pieceName: String): String =
        "${safeRoot(root)}/$app/$deviceDir/$pieceName"

    /** Déclenchement : jamais en test ni sur émulateur, jamais si le NAS n'est pas prêt, jamais si coupé. */
    fun enabled(flag: Boolean, forced: String, testMode: Boolean, emulator: Boolean, nasReady: Boolean): Boolean {
        if (testMode || emulator || !nasReady) return false
        return when (forced) {
            "off" -> false
            "" -> true
            else -> flag
        }
    }

    /** Carte `terme → code` stable, exportable et rechargeable. */
    open class Codes {
        private val maps = mutableMapOf<String, MutableMap<String, Int>>()

        fun code(kind: String, key: String): String {
            val m = maps.getOrPut(kind) { mutableMapOf() }
            val n = m.getOrPut(key.lowercase()) { m.size + 1 }
            return "$kind $n"
        }

        fun export(): String = maps.flatMap { (kind, m) ->
            m.map { (key, n) -> "$kind\t$n\t${key.replace('\n', ' ').replace('\t', ' ')}" }
        }.joinToString("\n")

        fun load(text: String) {
            for (line in text.split('\n')) {
                val p = line.split('\t', limit = 3)
                if (p.size < 3) continue
                val n = p[1].toIntOrNull() ?: continue
                maps.getOrPut(p[0]) { mutableMapOf() }[p[2]] = n
            }
        }
    }
}
