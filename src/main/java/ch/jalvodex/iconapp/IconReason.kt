package ch.jalvodex.iconapp

/** Pourquoi l'icône change ; le libellé sert au journal. */
enum class IconReason(val label: String) {
    APP_LEFT("départ de l'appli"),
    AMBIENT("heure d'ambiance"),
    BUTTON("bouton"),
    SETTING_OFF("réglage éteint"),
    /**
     * REPAIR is neither forced nor newVariant. It respects the guard and keeps a current variant
     * still in its category.
     */
    REPAIR("réparation");

    /** Un bouton ou le réglage éteint est un choix explicite : il ignore la grâce. */
    val forced: Boolean get() = this == BUTTON || this == SETTING_OFF

    /** Ces raisons demandent une autre variante que la courante. */
    val newVariant: Boolean
        get() = this == APP_LEFT || this == AMBIENT || this == BUTTON
}
