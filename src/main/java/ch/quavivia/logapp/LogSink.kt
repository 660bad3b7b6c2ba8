package ch.quavivia.logapp

/**
 * Où le journal écrit. État et compteurs s'y logent aussi (meta).
 */
interface LogSink {
    /** Complète le fichier du jour, en le créant au besoin. */
    fun append(day: String, text: String)
    /** Taille en octets du fichier du jour, 0 s'il n'existe pas. */
    fun dayBytes(day: String): Long
    /** Réglage / compteur persistant ; null s'il n'a jamais été écrit. */
    fun meta(key: String): String?
    fun setMeta(key: String, value: String)
}
