package ch.jalvodex.iconapp

/**
 * Une icône = l'alias qui la porte + son libellé, sa famille et sa clé (humeur
 * ou saison).
 */
data class IconEntry(val alias: String, val label: String, val group: IconGroup, val key: String = "")
