package ch.quavivia.logapp

import kotlin.collections.ArrayDeque

/**
 * Les dernières lignes du journal, gardées en mémoire. Borné à [capacity]
 * lignes : les plus anciennes partent d'abord.
 */
class LogRing(private val capacity: Int = DEFAULT_CAPACITY) {

    /**
     * Every access goes through the synchronized methods, because ring is public and read outside
     * LogCore's lock.
     */
    private val lines = ArrayDeque<String>()

    /** Lignes déjà mises en forme (LogFormat). */
    @Synchronized
    fun add(line: String) {
        lines.addLast(line)
        // With capacity 500, the 501st line evicts the oldest.
        while (lines.size > capacity) lines.removeFirst()
    }

    /** Instantané du cache, plus ancien d'abord. */
    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    @Synchronized
    fun size(): Int = lines.size

    companion object {
        const val DEFAULT_CAPACITY = 500
    }
}
