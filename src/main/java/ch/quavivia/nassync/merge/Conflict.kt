package ch.quavivia.nassync.merge

/** Strukturierter Konflikt — prüfbar in der UI, nicht nur ein Toast. */
data class Conflict(
    val id: String,
    val title: String,
    val kind: String,
    val mine: Version,
    val theirs: Version,
    val before: Map<String, String> = emptyMap(),
    val canKeepBoth: Boolean = false,
) {
    /**
     * For differing below, a field present on only one side counts as differing.
     */
    data class Version(val fields: Map<String, String>, val at: Long, val by: String)
    /** Nur die wirklich abweichenden Felder. */
    val differing: List<String>
        get() = (mine.fields.keys + theirs.fields.keys).distinct()
            .filter { mine.fields[it] != theirs.fields[it] }
}
