package ch.jalvodex.iconapp

object IconRules {

    /** Anti-effet-yoyo : délai mini entre deux changements. */
    const val GUARD_MS = 60_000L

    /** Les heures d'ambiance, en heures de la journée. */
    val AMBIENT_HOURS = listOf(0, 7, 12, 18, 22)

    /**
     * Choisit un alias dans une catégorie, en évitant de reprendre le courant si
     * possible. `random(n)` renvoie un entier dans [0, n). Renvoie null si la
     * catégorie est vide. Pure, donc testable.
     */
    fun pick(variants: List<String>, current: String?, random: (Int) -> Int): String? {
        if (variants.isEmpty()) return null
        // A single variant stays in the pool even when it is current, so a non-empty list never
        // yields null. A current outside the list filters nothing.
        val pool = if (variants.size > 1) variants.filter { it != current } else variants
        // coerceIn keeps an out-of-range random result inside the pool bounds.
        return pool[random(pool.size).coerceIn(0, pool.size - 1)]
    }

    /** L'alias voulu d'après l'état ; l'usuelle à défaut. */
    fun choose(
        table: List<IconEntry>,
        enabled: Boolean,
        season: String?,
        mood: String?,
        current: String?,
        reason: IconReason,
        random: (Int) -> Int
    ): String {
        // Computed before the enabled check, so a table without a usual entry throws even when
        // disabled.
        val usual = usualOf(table)
        if (!enabled) return usual                 // le réglage s'éteint : retour à l'habituelle

        // Les icônes de saison passent devant l'humeur, pour autant que la
        // saison ait des variantes dans la table.
        if (season != null) {
            val seasons = aliasesOf(table, IconGroup.SEASON, season)
            if (seasons.isNotEmpty()) return keepOrPick(seasons, current, reason, random)
        }
        // Sans saison, l'humeur courante garde sa catégorie ; si elle n'en a pas,
        // on replie sur l'usuelle.
        if (mood != null) {
            val variants = aliasesOf(table, IconGroup.MOOD, mood)
            if (variants.isNotEmpty()) return keepOrPick(variants, current, reason, random)
        }
        return usual
    }

    /**
     * Entries keep table order, so pick's index follows that order.
     */
    private fun aliasesOf(table: List<IconEntry>, group: IconGroup, key: String) =
        table.filter { it.group == group && it.key == key }.map { it.alias }

    /**
     * Garde la variante courante si elle est dans la catégorie et que la raison
     * n'en demande pas une nouvelle ; sinon en tire une autre.
     */
    private fun keepOrPick(
        variants: List<String>, current: String?, reason: IconReason, random: (Int) -> Int
    ): String {
        if (current != null && current in variants && !reason.newVariant) return current
        // Both callers pass only non-empty lists, so pick never returns null here.
        return pick(variants, current, random)!!
    }

    /** L'alias de l'usuelle dans la table. */
    fun usualOf(table: List<IconEntry>): String =
        table.firstOrNull { it.group == IconGroup.USUAL }?.alias
            ?: throw IllegalStateException("La table des icônes n'a pas d'icône habituelle")

    /**
     * Anti-effet-yoyo : faut-il ignorer un changement trop proche du dernier ?
     * Les raisons forcées l'ignorent toujours.
     */
    fun guarded(now: Long, lastChange: Long, reason: IconReason): Boolean =
        !reason.forced && lastChange > 0 && now - lastChange in 0 until GUARD_MS

    /**
     * L'alias à réactiver seul : l'usuelle si rien n'est actif, ou si le réglage
     * est éteint sans qu'elle soit seule active ; le premier par ordre si
     * plusieurs sont actifs ; null s'il n'y a rien à réparer.
     */
    fun repair(active: Set<String>, usual: String, enabled: Boolean): String? =
        when {
            active.isEmpty() -> usual
            // When disabled and only the usual is active, this falls through to null.
            !enabled && active != setOf(usual) -> usual
            // Sorting makes the result independent of set order: {".b", ".a"} repairs to ".a".
            active.size > 1 -> active.sorted().first()
            else -> null
        }

    /** La ligne de journal d'un changement, pure. */
    fun logLine(oldLabel: String, newLabel: String, reason: IconReason, at: String): String =
        "Icône de l'appli : $oldLabel → $newLabel, ${reason.label}, $at"

    /**
     * Le compteur du jour après un changement : il repart à 1 quand le jour
     * change. Pur, donc testable.
     */
    fun count(lastDay: String, lastCount: Int, today: String): Pair<String, Int> =
        today to if (lastDay == today) lastCount + 1 else 1

    /**
     * Minutes avant la prochaine heure d'ambiance, depuis une minute du jour
     * (ramenée entre 0 et 1439). Pure, donc testable.
     */
    fun minutesToNextAmbient(minuteOfDay: Int): Int {
        val now = minuteOfDay.coerceIn(0, 1439)
        // The comparison is strict: at 420 (7:00) the next is 720, so the result is 300 minutes.
        val next = AMBIENT_HOURS.map { it * 60 }.firstOrNull { it > now }
            ?: (AMBIENT_HOURS.first() * 60 + 1440)   // après la dernière : la première du lendemain
        // After the last hour, e.g. at 1400, next is 1440 (midnight of the next day), giving 40.
        return next - now
    }

    /** Les écarts qui empêcheraient le cycle de tourner, table vide comprise. */
    fun tableProblems(table: List<IconEntry>): List<String> {
        val problems = mutableListOf<String>()
        val usuals = table.count { it.group == IconGroup.USUAL }
        // An empty table reports 0 here.
        if (usuals != 1) problems.add("habituelles : $usuals (1 attendue)")
        // Each duplicated alias is reported once, however many times it repeats.
        table.groupBy { it.alias }.filter { it.value.size > 1 }.keys
            .forEach { problems.add("alias en double : $it") }
        // Un alias doit être en notation courte : un point puis un identifiant.
        table.filter { !it.alias.matches(Regex("^\\.[A-Za-z][A-Za-z0-9_]*$")) }
            .forEach { problems.add("alias mal formé : ${it.alias}") }
        // Une humeur ou une saison sans clé ne pourrait jamais être choisie.
        table.filter { it.group != IconGroup.USUAL && it.key.isBlank() }
            .forEach { problems.add("clé vide : ${it.alias}") }
        return problems
    }
}
