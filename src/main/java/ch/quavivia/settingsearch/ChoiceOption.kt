package ch.quavivia.settingsearch

/** Une valeur d'un réglage à choix ([Kind.CHOICE]) et son texte. */
data class ChoiceOption(val value: String, val label: String)
