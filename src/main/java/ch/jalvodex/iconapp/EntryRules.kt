package ch.jalvodex.iconapp

object EntryRules {

    /**
     * Réparation à faire sur une entrée qui n'est pas l'activité de base, selon
     * ses drapeaux :
     *  - 0x40000000 → on l'enlève
     *  - 0x800000 → on la remet dans les applis récentes
     *  - sinon, ou si l'entrée est l'activité de base → rien
     */
    enum class Repair { NONE, SHOW_IN_RECENTS, REMOVE }

    fun repairFor(baseClass: String?, flags: Int, entryClass: String): Repair = when {
        // Checked first, so the base activity is never repaired whatever its flags. A null
        // baseClass matches no entry.
        baseClass == entryClass -> Repair.NONE
        // Order matters: an entry carrying both values is removed, not shown in recents.
        flags and 0x40000000 != 0 -> Repair.REMOVE
        flags and 0x800000 != 0 -> Repair.SHOW_IN_RECENTS
        else -> Repair.NONE
    }

    /** L'extra qui nomme l'alias d'entrée d'un lancement. */
    const val EXTRA_ALIAS = "ch.jalvodex.iconapp.ALIAS"

    /** Drapeaux utilisés au lancement d'une entrée. */
    const val FLAGS = 0x30200000

    /** Drapeaux qu'une entrée ne doit pas porter (ceux que repairFor corrige). */
    const val FORBIDDEN = 0x40000000 or 0x800000

    /**
     * Reconstitue l'alias dérivé du NOM DE CLASSE d'une activité, en notation
     * courte (sous-paquet). `known` = les alias de la table.
     */
    fun aliasOf(className: String?, aliasPackage: String, known: List<String>): String? {
        if (className == null) return null
        // The trailing dot stops a package that only shares a prefix from matching, e.g. "a.b"
        // against "a.bc.X".
        val candidate = if (className.startsWith("$aliasPackage.")) {
            // The leading dot stays: package "a.b" and class "a.b.sub.Icon" give ".sub.Icon",
            // while "c.Icon" gives ".Icon".
            className.removePrefix(aliasPackage)            // .sousPaquet.Classe
        } else {
            "." + className.substringAfterLast('.')         // .Classe
        }
        // A name not in the table yields null.
        return candidate.takeIf { it in known }
    }

    /**
     * Le lancement vient-il d'une icône connue autre que celle voulue, donc
     * d'une icône qu'on vient de retirer ?
     */
    fun launchIconRemoved(launchedFrom: String?, wanted: String, known: List<String>): Boolean =
        launchedFrom != null && launchedFrom != wanted && launchedFrom in known

    /**
     * La phrase de journal quand l'icône avec laquelle l'appli a été ouverte
     * vient d'être retirée. Deux cas, deux niveaux :
     *  - l'appli a été ouverte par l'entrée → elle reste ouverte (niveau I) ;
     *  - sinon → Android peut la fermer et la retirer des récentes (niveau W).
     *
     * Renvoie (niveau, message).
     */
    fun removedLine(label: String, viaEntry: Boolean): Pair<Char, String> =
        if (viaEntry)
            'I' to "l'icône « $label », qui a ouvert l'appli, vient d'être retirée ; " +
                "l'appli reste ouverte (ouverte par l'entrée)"
        else
            'W' to "l'appli a été ouverte par l'icône « $label », qui vient d'être retirée : " +
                "Android peut la fermer et la retirer des applis récentes"
}
