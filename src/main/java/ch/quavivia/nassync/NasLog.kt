package ch.quavivia.nassync

/**
 * Geteiltes Logging: alle Einträge gehen an [sink], sofern gesetzt.
 */
object NasLog {

    /** Ziel-Senke für alle Log-Einträge. */
    fun interface Sink {
        fun log(level: Char, tag: String, msg: String, t: Throwable?)
    }

    /**
     * Volatile so a sink set on one thread is seen by logging threads; while it is null, every
     * call is dropped.
     */
    @Volatile var sink: Sink? = null

    fun t(tag: String, msg: String) { sink?.log('T', tag, msg, null) }
    fun d(tag: String, msg: String) { sink?.log('D', tag, msg, null) }
    fun i(tag: String, msg: String) { sink?.log('I', tag, msg, null) }
    fun w(tag: String, msg: String) { sink?.log('W', tag, msg, null) }
    fun e(tag: String, msg: String, t: Throwable? = null) { sink?.log('E', tag, msg, t) }
    /** Host für Logs: bei IPv4 bleiben die Oktette 1-2 stehen, der Rest wird gepunktet.
     *  Bei Namen bleibt vom ersten Abschnitt nur das erste Zeichen, innere Abschnitte
     *  werden gepunktet, der letzte Abschnitt bleibt voll. */
    fun mask(host: String): String {
        val h = host.trim(); if (h.isEmpty()) return h
        val ip = Regex("""^(\d{1,3})\.(\d{1,3})\.\d{1,3}\.\d{1,3}$""").matchEntire(h)
        if (ip != null) return "${ip.groupValues[1]}.${ip.groupValues[2]}.•.•"
        val parts = h.split('.')
        // A single label keeps one character plus up to six bullets, e.g. "storage" → "s••••••".
        if (parts.size == 1) return h.take(1) + "•".repeat((h.length - 1).coerceIn(0, 6))
        return parts.mapIndexed { i, p ->
            when (i) {
                parts.lastIndex -> p
                0 -> p.take(1) + "•".repeat((p.length - 1).coerceIn(0, 6))
                else -> "•".repeat(p.length.coerceIn(1, 6))
            }
        }.joinToString(".")
    }
}
