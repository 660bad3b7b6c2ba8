package ch.jalvodex.iconapp

/** Famille d'une icône : l'habituelle, une humeur, ou une saison. */
enum class IconGroup { USUAL, MOOD, SEASON }
