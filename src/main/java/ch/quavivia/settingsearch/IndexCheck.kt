/*
 * Checks a list of entries for consistency and returns one readable message per problem found,
 * each starting with the entry's key or, when the key is blank, a label built from its title.
 * Entries are walked once in order, so messages follow entry order, and an empty list yields no
 * problems.
 */
package ch.quavivia.settingsearch

/**
 * Vérifie que l'index est cohérent et renvoie la liste des problèmes trouvés
 * (clé vide ou en double, cible vide, choix mal formés, etc.).
 */
object IndexCheck {
    fun validate(entries: List<Entry>): List<String> {
        val problems = mutableListOf<String>()
        val seenKeys = HashSet<String>()
        for (e in entries) {
            val who = e.key.ifBlank { "(clé vide, titre « ${e.title}" }
            if (e.key.isBlank()) problems += "$who"
            else if (!seenKeys.add(e.key)) problems += "$who : clé en double"
            if (e.title.isBlank()) problems += "$who : titre vide"
            if (e.cardKey.isBlank()) problems += "$who : clé de carte vide"
            if (e.cardTitle.isBlank()) problems += "$who : nom de carte vide"
            when (val t = e.target) {
                is Target.Card -> if (t.cardKey.isBlank()) problems += "$who : cible carte sans clé"
                is Target.Section -> if (t.sectionKey.isBlank()) problems += "$who : cible section sans clé"
                is Target.Page -> if (t.route.isBlank()) problems += "$who : cible page sans route"
            }
            // A null rowKey is allowed; only a present but blank one is flagged.
            if (e.target.rowKey != null && e.target.rowKey!!.isBlank())
                problems += "$who : clé de ligne vide"
            if (e.kind == Kind.CHOICE) {
                if (e.options.size < 2) problems += "$who : un choix demande au moins 2 valeurs"
                val values = e.options.map { it.value }
                // Duplicate values shrink the set, for example values a, a, b give a set of 2
                // against 3 options.
                if (values.toSet().size != e.options.size) problems += "$who : valeurs de choix en double"
                if (e.options.any { it.value.isBlank() || it.label.isBlank() })
                    problems += "$who : valeur ou texte de choix vide"
            } else if (e.options.isNotEmpty()) {
                problems += "$who : des valeurs de choix sans le genre CHOICE"
            }
            // An entry that only opens must have kind OTHER.
            if (e.opensOnly && e.kind != Kind.OTHER)
                problems += "$who : une action qui s'ouvre seulement ne peut pas être réglée dans la liste"
        }
        return problems
    }
}
