package ch.quavivia.nassync.ui

/** Größen-Mathe der IP-Abfrage-Tabelle als reine Funktion, getrennt von Compose. */
object IpLayout {
    /** Beschriftungs-Schriftgröße (sp) für eine Zelle von `cellDp` Breite: Breite abzüglich 10 dp,
     *  geteilt durch 1.86, begrenzt auf den Bereich 10 sp bis `normal`. */
    fun fontSp(cellDp: Float, normal: Float): Float {
        val interiorDp = cellDp - 10f
        // Example: a 48 dp cell gives 38 / 1.86 ≈ 20.4, capped at normal. A normal below 10 makes
        // coerceIn throw.
        return (interiorDp / 1.86f).coerceIn(10f, normal)
    }
}
