package ch.quavivia.settingsearch

/**
 * Les dernières recherches, récentes en tête. L'appelant stocke ou lit, ce
 * fichier ne fait que la logique.
 */
object Recents {
    const val MAX = 8

    /** Ajoute une recherche en tête, sans doublon (sans tenir compte de la casse). */
    fun add(list: List<String>, query: String): List<String> {
        val q = query.trim().replace('\n', ' ')
        if (q.length < 2) return list
        val without = list.filterNot { it.equals(q, ignoreCase = true) }
        return (listOf(q) + without).take(MAX)
    }

    /** Lit la mémoire stockée (une recherche par ligne). */
    fun parse(raw: String?): List<String> =
        (raw ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.take(MAX)

    fun format(list: List<String>): String = list.take(MAX).joinToString("\n")
}
