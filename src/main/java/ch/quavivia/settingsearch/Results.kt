package ch.quavivia.settingsearch

/** Le résultat d'une recherche : les groupes de l'index et ceux des sources externes. */
data class Results(
    val query: String,
    val groups: List<Group>,
    val extras: List<ExtraGroup>,
) {
    val count: Int get() = groups.sumOf { it.hits.size } + extras.sumOf { it.hits.size }
}
