package com.example.pitbox

import ch.quavivia.logapp.LogNasCopy
import kotlin.text.Regex

/**
 * Préparation de l'envoi du journal vers le NAS : découpage par heure,
 * masquage des positions GPS et anonymisation. Un fichier où une fuite
 * subsiste est retenu au lieu d'être envoyé.
 */
object LogNasPrep {

    /** Termes du journal qui restent en clair : le nom du produit et son
     *  packageName. */
    val KEEP = listOf("pitbox", "ch.quavivia.pitbox")

    /** Positions GPS en clair : un à trois chiffres, un point et au moins
     *  quatre décimales, sans caractère de mot ni point collé avant, ni
     *  caractère de mot collé après. */
    private val GPS = Regex("(?<![\\w.])-?\\d{1,3}\\.\\d{4,}(?!\\w)")

    /** Remplace chaque position GPS du texte par « [position] ». */
    fun maskGps(text: String): String = text.replace(GPS, "[position]")

    /** Reste-t-il une position GPS dans le texte ? */
    fun hasGps(text: String): Boolean = GPS.containsMatchIn(text)

    /**
     * Prépare les fichiers horaires d'un jour.
     *
     * @param raw          journal brut du jour
     * @param terms        paires passées à l'anonymisation
     * @param sensitive    termes qui ne doivent plus apparaître après
     *                     anonymisation ; par défaut le second élément de
     *                     chaque paire de [terms]
     * @return les fichiers prêts à l'envoi, et ceux qu'on a retenus.
     */
    fun prepare(
        day: String,
        raw: String,
        terms: List<Pair<String, String>>,
        password: String,
        codes: LogNasCopy.Codes,
        header: String,
        sensitive: Collection<String> = terms.map { it.second },
    ): Result {
        // Insertion order is kept, so hour files come out in the order splitByHour yields them.
        val sent = LinkedHashMap<String, String>()
        val held = ArrayList<String>()
        for ((name, text) in LogNasCopy.splitByHour(day, raw)) {
            // Positions masquées d'abord, puis anonymisation.
            val clean = LogNasCopy.anonymize(maskGps(text), terms, password, codes, KEEP)
            // A GPS position still present after anonymization counts as one more finding on top
            // of the leaked terms.
            val findings = LogNasCopy.leaks(clean, sensitive, KEEP) +
                (if (hasGps(clean)) 1 else 0)
            // Any finding holds back the whole hour file, which is then left out of sent entirely.
            if (findings > 0) { held += name; continue }
            // Only files with zero findings get the header, on a line of its own above the cleaned
            // text.
            sent[name] = header + "\n" + clean
        }
        return Result(sent, held)
    }

    data class Result(val sent: Map<String, String>, val held: List<String>)
}
