package ch.quavivia.logapp

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Forme d'une ligne de journal :
 * 04:10:55.218  ERREUR [webdav] échec : timeout.
 * Heure HH:mm:ss.SSS, niveau en colonne de 6 caractères,
 * catégorie courte entre crochets.
 */
object LogFormat {

    /**
     * DateTimeFormatter is immutable, so one instance is shared across calls and threads.
     */
    private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    private val DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val HOUR_MIN = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Catégorie ramenée à une forme courte : minuscules séparées par des
     * traits (`[appli]`, `[config-serveur]`), crochets et espaces aplatis.
     * Jamais vide (repli : « appli »).
     */
    fun cleanCategory(category: String): String {
        // Locale.ROOT keeps lowercasing the same on every device. For example, " [Config Serveur]
        // " becomes "config-serveur".
        val cleaned = category.trim().lowercase(Locale.ROOT)
            .replace(Regex("[\\[\\]\\s]+"), "-").trim('-')
        return cleaned.ifEmpty { "appli" }
    }

    /** Une seule ligne par écrit : un saut devient un repère visible `⏎`. */
    fun singleLine(text: String): String =
        text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", " ⏎ ")

    /** Ligne d'un écrit, sans le retour à la ligne final. */
    fun line(timeMs: Long, level: LogLevel, category: String, text: String, zone: ZoneId): String {
        val time = TIME.format(Instant.ofEpochMilli(timeMs).atZone(zone))
        // The label is padded to 6, so INFO becomes "INFO  ". MEMOIRE is 7 characters and gets no
        // padding.
        return "$time  ${level.label.padEnd(6)} [${cleanCategory(category)}] ${singleLine(text)}"
    }

    /** Jour (yyyy-MM-dd) d'un écrit. */
    fun day(timeMs: Long, zone: ZoneId): String =
        DAY.format(Instant.ofEpochMilli(timeMs).atZone(zone))

    fun hourMinute(timeMs: Long, zone: ZoneId): String =
        HOUR_MIN.format(Instant.ofEpochMilli(timeMs).atZone(zone))
}
