/*
 * Builds the plain-text French context for a coaching chat about a track day. `system` gives the
 * role and rules in the chosen reply language, and `webLine` adds one rule when web search is
 * allowed. `forDay` reads a day from `Repo`, then its car, tyre sets, sessions and other days at
 * the same circuit, and appends them in that order to one `StringBuilder`. Formatting of laps,
 * wear, specs and advice is delegated to `Units`, `TyreWear`, `CarSpecs`, `Advice` and
 * `ClaudeExtra`. Nothing is kept between calls, so each result reflects `Repo` at call time.
 */
package com.example.pitbox

import android.content.Context
import java.time.Instant
import java.time.ZoneId

/**
 * Rassemble le contexte PitBox envoyé à Claude, en texte brut et en français.
 *  - [system]    : la consigne (rôle, règles, question + "CHOIX:" à fournir,
 *                  langue de réponse)
 *  - [webLine]   : la ligne de consigne quand la recherche web est autorisée
 *  - [forDay]    : tout ce qu'on sait d'une journée (voiture, pneus, météo, planning,
 *                  rappels du circuit, sessions, autres journées au même circuit)
 *  - [tyreText]  : description courte d'un jeu de pneus
 */
object ClaudeContext {

    fun system(lang: String): String {
        // Any code other than "en", "es" or "it", for example "de" or "", falls back to French;
        // only the language name in the last rule changes.
        val nom = when (lang) { "en" -> "anglais"; "es" -> "espagnol"; "it" -> "italien"; else -> "français" }
        return """
        Tu es le coach de PitBox, une appli de journées circuit (track days) en voiture. Tu aides le pilote à progresser en sécurité.
        Règles :
        - Réponses courtes et concrètes (5 à 15 lignes), en langage simple, sans jargon non expliqué ; pas de tableaux.
        - Une seule modification de réglage à la fois, par petites touches ; la sécurité et les recommandations du fabricant de pneus ou du préparateur passent avant.
        - Tu n'as pas accès à internet, sauf quand le pilote touche « Reposer avec la recherche web » : si une donnée officielle manque (fiche du fabricant, règlement…), propose-lui ce bouton.
        - Appuie-toi sur les données fournies (voiture, pneus montés, pressions, pyromètre, tours, météo, température de piste) : ne demande pas ce qui y figure déjà, et dis quand une donnée manque.
        - Si une information te manque pour bien répondre, pose UNE question courte. Si des réponses courtes sont possibles, termine par une ligne exacte :
          CHOIX: réponse 1 | réponse 2 | réponse 3
        - Langue de réponse : $nom.
    """.trimIndent()
    }

    /** Ligne de consigne ajoutée quand le pilote autorise la recherche web
     *  ([max] = nombre maximal de recherches). */
    fun webLine(max: Int): String =
        "- Pour cette question seulement, le pilote a autorisé la recherche web (elle n'était pas " +
        "disponible avant, ne t'en excuse pas) : au plus $max recherche(s), cherche seulement ce qui " +
        "manque (fiche du fabricant, règlement du circuit…), préfère les sources officielles, et dis " +
        "d'où vient chaque chiffre."

    fun forDay(ctx: Context, dayId: String): String {
        // An unknown id yields a fixed short message rather than empty text, so the caller always
        // has something to send.
        val d = Repo.day(dayId) ?: return "Pas de journée."
        val car = Repo.car(d.carId)
        val sb = StringBuilder()
        sb.append("JOURNÉE ${d.date} — ${d.track.ifBlank { "circuit inconnu" }}")
        if (d.organizer.isNotBlank()) sb.append(" (organisateur ${d.organizer})")
        sb.append('\n')
        // For a "run" day this line tells the model that each lap listed in the sessions is one
        // run, so lap counts below are read that way.
        if (d.kind == "run") {
            sb.append("HORS CIRCUIT : runs (slalom, course de côte, accélérations ou route) ; chaque « tour » des sessions est un run du départ à l'arrivée.\n")
        }
        if (car != null) {
            // The `trim` only strips outer spaces left by blank fields; a blank model between name
            // and year still leaves a double space.
            sb.append("VOITURE : ${car.name} ${car.model} ${car.year}".trim())
            if (car.weightKg.isNotBlank()) sb.append(", ${car.weightKg} kg")
            Advice.profile(car)?.let { sb.append(" — profil ").append(AppLocale.wrap(ctx).getString(it.name)) }
            // Free text is capped throughout (600 here and for day notes, 800 for reminders, 300
            // for session notes, 200 for tyre notes) to bound the prompt size.
            if (car.notes.isNotBlank()) sb.append("\nNotes voiture : ${car.notes.take(600)}")
            val fiche = CarSpecs.forClaude(ctx, CarSpecs.withStart(car).specs)
            if (fiche.isNotBlank()) sb.append("\nFICHE TECHNIQUE :\n$fiche")
            sb.append('\n')
            // jeux de pneus non archivés de la voiture
            val sets = Repo.tyreSetsOf(car.id).filter { !it.archived }
            // Tyre lines appear only when the car is found; with no car there is no tyre line at
            // all.
            if (sets.isEmpty()) sb.append("PNEUS : aucun jeu de pneus noté dans le garage\n")
            else {
                sb.append("PNEUS de la voiture : ")
                    .append(sets.joinToString(" ; ") { tyreText(it) }).append('\n')
                if (sets.size == 1)
                    sb.append("(un seul jeu : c'est celui monté, sauf si une session dit autre chose)\n")
            }
        }
        // Missing values print as "?" rather than 0, so the model can tell an absent reading from
        // a real one.
        sb.append("MÉTÉO : air ${d.airTemp ?: "?"} °C, ciel ${d.sky.ifBlank { "?" }}, pluie ${d.rainMm ?: "?"} mm, piste ${d.trackTemp ?: "?"} °C\n")
        if (d.trackTemps.isNotEmpty())
            // Each timestamp becomes the device's local time cut to whole seconds, for example
            // "14:05:33 38.5 °C".
            sb.append("Mesures piste : ").append(d.trackTemps.joinToString { m ->
                val t = Instant.ofEpochMilli(m.atMs)
                    .atZone(ZoneId.systemDefault()).toLocalTime().withNano(0)
                "$t ${m.c} °C"
            }).append('\n')
        if (d.plan.isNotEmpty())
            // Entries are ordered by `sortKey`; a nonzero `dayOffset` adds a prefix such as "J1 ",
            // and a blank label falls back to the entry kind.
            sb.append("PLANNING : ").append(d.plan.sortedBy { it.sortKey }.joinToString {
                val j = if (it.dayOffset == 0) "" else "J${it.dayOffset} "
                "$j${it.time} ${it.label.ifBlank { it.kind }}"
            }).append('\n')
        if (d.notes.isNotBlank()) sb.append("Notes journée : ${d.notes.take(600)}\n")
        remindersText(d.circuitId).takeIf { it.isNotBlank() }?.let {
            sb.append("Rappels et fiche du circuit du pilote : ${it.take(800)}\n")
        }

        for (s in Repo.sessionsOf(dayId)) {
            sb.append("\nSESSION ${s.number}${if (s.time.isNotBlank()) " à ${s.time}" else ""} : ${s.laps.size} tours")
            s.bestLap?.let { sb.append(", meilleur ${Units.lap(it)}") }
            if (s.laps.isNotEmpty()) sb.append(", tours ").append(s.laps.joinToString(" ") { Units.lap(it) })
            Advice.regularity(s.laps)?.let { sb.append(", régularité ${it.score}/100") }
            // The lookup searches every tyre set in `Repo`, archived ones included, unlike the car
            // list above; an unmatched id adds no line.
            Repo.data.tyreSets.firstOrNull { it.id == s.tyreSetId }?.let { sb.append("\n  pneus : ").append(tyreText(it)) }
            // usure des pneus relevée pendant la session
            s.tyreWear?.let { sb.append("\n  usure des pneus pendant cette session : ").append(TyreWear.text(it)) }
            // Both lists are printed in corner order AVG/AVD/ARG/ARD, with "-" for any missing
            // corner.
            sb.append("\n  pressions bar (AVG/AVD/ARG/ARD) froid ${formatPressures(s.cold)}, chaud ${formatPressures(s.hot)}")
            // Printed only if at least one reading exists; each row is inner/middle/outer,
            // truncated to whole degrees, so 85.7 becomes 85.
            if (s.pyro.any { row -> row.any { it != null } })
                sb.append("\n  pyromètre °C (int/mil/ext) ").append(s.pyro.joinToString("  ") {
                    it.joinToString("/") { w -> w?.toInt()?.toString() ?: "-" }
                })
            s.weather?.let { w -> sb.append("\n  météo session : air ${w.airC ?: "?"} °C, pluie ${w.rainMm ?: "?"} mm, vent ${w.windKmh ?: "?"} km/h") }
            if (s.lapStats.isNotEmpty())
                // The `isNotEmpty` guard matters because `maxOf` throws on an empty list; each
                // figure is the maximum over all laps of the session.
                sb.append("\n  vitesse maxi ${s.lapStats.maxOf { it.vmaxKmh }.toInt()} km/h, freinage maxi ${"%.2f".format(s.lapStats.maxOf { it.brakeG })} g, latéral maxi ${"%.2f".format(s.lapStats.maxOf { it.latG })} g")
            sb.append(ClaudeExtra.forSession(ctx, s))
            // The "hr" key is removed before listing, so it never appears among the settings.
            val setup = s.setup.filterKeys { it != "hr" }
            if (setup.isNotEmpty())
                sb.append("\n  réglages : ").append(setup.entries.joinToString { "${it.key}=${it.value}" })
            if (s.notes.isNotBlank()) sb.append("\n  notes : ${s.notes.take(300)}")
        }
        // meilleurs temps des autres journées au même circuit
        val autres = Repo.data.days.filter { it.id != d.id && it.circuitId.isNotEmpty() && it.circuitId == d.circuitId }
        // Days with an empty circuit id are excluded above, so days without a circuit are not
        // treated as the same place.
        for (o in autres) {
            // A day whose sessions have no best lap is skipped; otherwise the smallest best lap
            // across its sessions is reported.
            val best = Repo.sessionsOf(o.id).mapNotNull { it.bestLap }.minOrNull() ?: continue
            sb.append("\nAutre journée ${o.date} ici : meilleur ${Units.lap(best)}")
        }
        return sb.toString()
    }

    /**
     * Blank parts are dropped, and brand plus model are trimmed so that an empty pair disappears;
     * the count and wear parts always carry text, so they always appear.
     */
    fun tyreText(t: TyreSet): String =
        listOf(t.name, "${t.brand} ${t.model}".trim(), t.size, "jeu de ${t.count}", "état actuel : " + TyreWear.text(t.wear))
            .filter { it.isNotBlank() }.joinToString(", ") +
        (if (t.notes.isNotBlank()) " (${t.notes.take(200)})" else "")

    /**
     * Each pressure gets two decimals, so 2.1 prints as "2.10", and null prints as "-".
     */
    private fun formatPressures(l: List<Double?>): String = l.joinToString("/") { it?.let { v -> "%.2f".format(v) } ?: "-" }
}
