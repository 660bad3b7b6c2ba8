/*
 * Describes a car's technical sheet as a fixed list of sections, each holding fields made of a key
 * in the car's specs map, a label resource and an optional hint resource. The order of SECTIONS
 * sets both the line order of the text built by forClaude and the order of groups and fields in
 * CarSpecsCard. withStart lays a preset sheet and a geometry sheet over cars with one advice
 * profile, and marks the map with START_KEY so later runs leave the car alone. applyStart runs
 * withStart over every stored car and saves the ones it changed. CarSpecsCard edits a
 * SnapshotStateMap in place, so the text fields and the per-section counts read and write the same
 * map.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Fiche technique détaillée d'une voiture. Tout est optionnel.
 *
 * Stockée dans [Car.specs] sous forme de Map<identifiant, valeur> pour rester
 * extensible sans changement de schéma.
 */
object CarSpecs {

    // section (titre ressource) → champs (clé, libellé ressource, aide ressource optionnelle)
    val SECTIONS: List<Pair<Int, List<Triple<String, Int, Int?>>>> = listOf(
        R.string.specs_s_id to listOf(
            Triple("version", R.string.specs_version, R.string.specs_version_h),
            Triple("usage", R.string.specs_usage, R.string.specs_usage_h),
            Triple("km", R.string.specs_km, R.string.specs_km_h),
            Triple("poids", R.string.specs_poids, R.string.specs_poids_h),
            Triple("puissance", R.string.specs_puissance, R.string.specs_puissance_h),
            Triple("boite", R.string.specs_boite, R.string.specs_boite_h),
        ),
        R.string.specs_s_tyres to listOf(
            Triple("pneus", R.string.specs_pneus, R.string.specs_pneus_h),
            Triple("dims", R.string.specs_dims, R.string.specs_dims_h),
            Triple("jantes", R.string.specs_jantes, R.string.specs_jantes_h),
            Triple("pchaud", R.string.specs_pchaud, R.string.specs_pchaud_h),
            Triple("pfroid", R.string.specs_pfroid, R.string.specs_pfroid_h),
            Triple("fenetre", R.string.specs_fenetre, R.string.specs_fenetre_h),
            Triple("jeux", R.string.specs_jeux, R.string.specs_jeux_h),
            Triple("pluie", R.string.specs_pluie, R.string.specs_pluie_h),
        ),
        R.string.specs_s_geo to listOf(
            Triple("fiche", R.string.specs_fiche, R.string.specs_fiche_h),
            Triple("carrossage", R.string.specs_carrossage, R.string.specs_carrossage_h),
            Triple("pinces", R.string.specs_pinces, R.string.specs_pinces_h),
            Triple("chasse", R.string.specs_chasse, R.string.specs_chasse_h),
            Triple("hauteur", R.string.specs_hauteur, R.string.specs_hauteur_h),
        ),
        R.string.specs_s_susp to listOf(
            Triple("combines", R.string.specs_combines, R.string.specs_combines_h),
            Triple("clics", R.string.specs_clics, R.string.specs_clics_h),
            Triple("reglages", R.string.specs_reglages, R.string.specs_reglages_h),
            Triple("ressorts", R.string.specs_ressorts, R.string.specs_ressorts_h),
            Triple("barres", R.string.specs_barres, R.string.specs_barres_h),
            Triple("silent", R.string.specs_silent, R.string.specs_silent_h),
        ),
        R.string.specs_s_brakes to listOf(
            Triple("disques", R.string.specs_disques, R.string.specs_disques_h),
            Triple("etriers", R.string.specs_etriers, R.string.specs_etriers_h),
            Triple("plaquettes", R.string.specs_plaquettes, R.string.specs_plaquettes_h),
            Triple("liquide", R.string.specs_liquide, R.string.specs_liquide_h),
            Triple("refroid", R.string.specs_refroid, R.string.specs_refroid_h),
        ),
        R.string.specs_s_engine to listOf(
            Triple("modifs", R.string.specs_modifs, R.string.specs_modifs_h),
            Triple("refroideau", R.string.specs_refroideau, R.string.specs_refroideau_h),
            Triple("temps", R.string.specs_temps, R.string.specs_temps_h),
            Triple("conso", R.string.specs_conso, R.string.specs_conso_h),
            Triple("huile", R.string.specs_huile, R.string.specs_huile_h),
        ),
        R.string.specs_s_chassis to listOf(
            Triple("aero", R.string.specs_aero, R.string.specs_aero_h),
            Triple("arceau", R.string.specs_arceau, R.string.specs_arceau_h),
            Triple("siege", R.string.specs_siege, R.string.specs_siege_h),
        ),
        R.string.specs_s_driver to listOf(
            Triple("niveau", R.string.specs_niveau, R.string.specs_niveau_h),
            Triple("circuits", R.string.specs_circuits, R.string.specs_circuits_h),
            Triple("comportement", R.string.specs_comportement, R.string.specs_comportement_h),
            Triple("objectif", R.string.specs_objectif, R.string.specs_objectif_h),
            Triple("autre", R.string.specs_autre, R.string.specs_autre_h),
        ),
    )

    /** Toutes les clés connues. */
    val KEYS: List<String> get() = SECTIONS.flatMap { it.second.map { f -> f.first } }

    /**
     * Fiche technique mise en forme pour les IA : une ligne par champ renseigné
     * (800 caractères max par valeur, 5000 au total), libellés dans la langue de l'appli.
     */
    fun forClaude(ctx: Context, specs: Map<String, String>): String {
        // Labels are read through the wrapped context t rather than ctx, so they come out in the
        // app's language as the KDoc states.
        val t = AppLocale.wrap(ctx)
        // Only keys listed in SECTIONS are read, so entries such as START_KEY never reach the
        // text. Values are trimmed, and blank ones are dropped. For example, "km" mapped to "  150
        // 000 km " becomes one line: a dash, the km label, " : ", then "150 000 km". The
        // 800-character cap applies to each value after trimming. The 5000 cap applies to the
        // joined text, so the last line can be cut partway through.
        return SECTIONS.flatMap { sec ->
            sec.second.mapNotNull { (key, labRes, _) ->
                specs[key]?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { "- ${t.getString(labRes)} : ${it.take(800)}" }
            }
        }.joinToString("\n").take(5000)
    }

    /** Clé (dans [Car.specs]) marquant que la fiche de départ de la Clio a été posée. */
    const val START_KEY = "_start"

    /** Version de la fiche de départ de la Clio. */
    const val START_V = "3"

    /** Fiche de départ de la Clio II RS phase 2 (profil de conseil "clio_rs_2003"). */
    val CLIO_START: Map<String, String> = mapOf(
        "version" to "Clio II RS phase 2, 172 ch, série Ragnotti 2003",
        "usage" to "piste surtout, mais immatriculée : trajets possibles par la route",
        "km" to "150 000 km",
        "poids" to "environ 1 050 kg, non pesée. Voiture vidée (insonorisant, sièges et banquette, ceintures, ciel de toit, moquettes, autoradio, contre-portes ; airbags retirés sauf celui du tableau de bord, désactivé ; volant changé), baquets Sparco Evo II, arceau 6 points et 2 harnais. Répartition non pesée : Alex donne 70 % AV / 30 % AR à l'origine ; l'allègement (surtout au centre et à l'arrière) la fait pencher encore un peu vers l'avant, l'arceau compense en partie. À confirmer par une pesée aux 4 roues",
        "puissance" to "d'origine, sans modification : 172 ch à 6 250 tr/min, 200 Nm à 5 400 tr/min",
        "boite" to "différentiel autobloquant Torsen et couple court posés par Lamdev Développement (caractéristiques exactes à retrouver)",
        "pneus" to "selon les sessions : Toyo R888R pour commencer, Nankang Sportnex AR-1 en réserve",
        "dims" to "195/50 R15 aux 4 roues",
        "jantes" to "7,0 × 15, 4 × 100, ET37, environ 4,99 kg",
        "pchaud" to "2,0 bar aux 4 roues à chaud (ouvert aux propositions)",
        "fenetre" to "75 à 95 °C",
        "pluie" to "mêmes pneus",
        "hauteur" to "abaissée d'environ 4 cm aux 4 coins (mesure moyeu / bord d'aile à venir)",
        "combines" to "BC Racing BR Series (O-07-BR-RA)",
        "clics" to "30 clics de dureté ; pas de réglage rapide de la hauteur",
        "reglages" to "route : 4 clics depuis le plus souple AV et AR ; piste : AV à 1 clic du plus dur, AR à 4 clics du plus dur",
        "barres" to "d'origine, silentblocs neufs",
        "silent" to "silentblocs d'origine, neufs à l'avant",
        "disques" to "d'origine (les 4 viennent d'être changés)",
        "etriers" to "d'origine",
        "plaquettes" to "d'origine, les 4 neuves (avant : Ferodo RC6 AV et DS2500 AR) ; ouvert aux recommandations",
        "liquide" to "Motul RBF 600, purgé en août 2026",
        "refroid" to "pas d'ABS (Ragnotti) ; compensateur arrière d'origine ; écopes dans le pare-chocs mais sans gaines vers les freins",
        "modifs" to "échappement Supersprint, embrayage renforcé 4 patins ; admission, cartographie et volant moteur d'origine",
        "refroideau" to "radiateurs d'origine",
        "huile" to "vidange en août 2026 chez Renault (huile préconisée d'origine), 50 km depuis",
        "aero" to "rien",
        "arceau" to "arceau 6 points Safety Devices RBR022 (avant 3SXX avec renfort de pare-brise, arrière 5SXX avec croix, barre de harnais, renfort de tunnel et jambes de force basses), boulonné sur plaques soudées ; l'avant passe devant le tableau de bord sans se relier aux tourelles ; pas de croix latérales ni de toit",
        "siege" to "baquet Sparco Evo II sur glissière, harnais Schroth Profi II-6FE ASM 6 points (boulonné)",
        "niveau" to "20 ans de piste : 5 à 7 journées par an au début, 1 à 2 maintenant",
        "circuits" to "Dijon-Prenois, Bresse, Le Laquais, Spa-Francorchamps (chronos pas en tête) ; Lédenon à découvrir",
        "comportement" to "roues arrière qui bloquent dans les gros freinages, avec les anciennes plaquettes (RC6 AV, DS2500 AR) ; tout est repassé en disques et plaquettes d'origine : à revérifier",
        "objectif" to "d'abord se faire plaisir ; progresser, surtout sur les circuits nouveaux comme Lédenon",
    )

    /**
     * Fiche de géométrie de la Clio, posée par-dessus la fiche de départ
     * (ses valeurs remplacent celles des mêmes clés).
     */
    val CLIO_GEO: Map<String, String> = mapOf(
        "fiche" to
                "Fiche de géométrie (photo du 06.11.2026, date du réglage à préciser), valeurs après réglage, origine Renault entre parenthèses (min / std / max).\n" +
                "AVANT — parallélisme par roue : G +0,6 mm, D +0,6 mm, soit 1,2 mm de pincement au total " +
                "(origine -1,0 / -0,7 / -0,4 mm par roue, donc une légère ouverture ; avant réglage G +5,0, D -3,3). " +
                "Carrossage G -2°26', D -2°24' (origine -1°15' / -0°45' / -0°15' ; avant -2°55' / -2°28'). " +
                "Chasse G 3°41', D 3°17' (origine 3°00' / 3°30' / 4°00'). " +
                "Inclinaison de pivot G 12°54', D 14°04' (origine 12°19' / 12°49' / 13°19' : la droite est hors tolérance). " +
                "Décalage (setback) 0°10'.\n" +
                "ARRIÈRE — parallélisme par roue : G +2,1 mm, D +0,9 mm, soit 3,0 mm de pincement au total " +
                "(origine 0,1 / 1,9 / 3,7 mm par roue). Carrossage G -1°19', D -1°41' (origine -1°50' / -1°30' / -1°10'). " +
                "Décalage 0°23'. Angle de poussée 0°05'.\n" +
                "À surveiller : inclinaison de pivot droite hors tolérance et 1°10' d'écart G/D (pièce faussée, ou carrossage obtenu par un réglage en haut de jambe d'un seul côté ?) ; chasse 24' d'écart G/D ; pincement arrière dissymétrique (2,1 / 0,9 mm). L'avant est en pincement alors que l'origine est en légère ouverture : plus stable, mais un peu moins incisif à l'inscription.",
        "carrossage" to "AV : -2°26' G / -2°24' D (origine -0°45') ; AR : -1°19' G / -1°41' D (origine -1°30')",
        "pinces" to "AV : pincement 0,6 mm par roue, 1,2 mm au total (origine : ouverture 0,7 mm par roue) ; AR : pincement 2,1 mm G / 0,9 mm D, 3,0 mm au total (origine 1,9 mm par roue) ; angle de poussée 0°05'",
        "chasse" to "3°41' G / 3°17' D (origine 3°30', tolérance 3°00' à 4°00')",
    )

    /** Applique la fiche de départ aux voitures (idempotent via [START_KEY]). */
    fun applyStart() {
        // Running this again is harmless, because withStart hands back the same car once the
        // marker holds START_V.
        for (car in Repo.data.cars) {
            val updated = withStart(car)
            // withStart returns the same instance when nothing applies, so this check is false and
            // the car is neither saved nor logged. Any car it changed carries a new specs map with
            // START_V, so the two differ.
            if (updated != car) {
                // The log line is written once for each car that is saved.
                Repo.saveCar(updated)
                RunLog.i("garage", "Fiche technique de la Clio remplie (version $START_V)")
            }
        }
    }

    /** Renvoie [car] avec la fiche de départ posée (ou inchangée si elle y était déjà). */
    fun withStart(car: Car): Car {
        // Cars with any other advice profile are never touched, whatever their specs contain.
        if (car.adviceProfile != "clio_rs_2003") return car
        // A marker already equal to START_V means the current version is in place.
        if (car.specs[START_KEY] == START_V) return car
        // Une fiche en version 2 garde ses valeurs ; sinon on part de la fiche de départ.
        val firstFill = car.specs[START_KEY] != "2"
        // When the marker is "2", the user's existing map is the base and keeps its values. Any
        // other marker value, or no marker at all, takes CLIO_START as the base, and entries
        // already in car.specs are not carried over.
        val base = if (firstFill) CLIO_START else car.specs
        // Map plus keeps the right-hand value on duplicate keys. CLIO_GEO therefore overwrites
        // "fiche", "carrossage", "pinces" and "chasse" in the base, and START_KEY is set to
        // START_V last. That marker is what stops the next call at the early return above.
        val merged = base + CLIO_GEO + (START_KEY to START_V)
        // Only a blank weight is filled, here with "1050". A weight the user already entered is
        // kept.
        val weight = car.weightKg.ifBlank { "1050" }
        // copy returns a new car value, and the caller is the one that persists it.
        return car.copy(weightKg = weight, specs = merged)
    }
}

/**
 * Draws the sheet as collapsible groups of text fields. Each edit goes straight into the given
 * SnapshotStateMap, and the caller decides when to save it.
 */
@Composable
fun CarSpecsCard(specs: SnapshotStateMap<String, String>) {
    PCard {
        // The card title and intro hint come from string resources, so they follow the app's
        // language.
        CardTitle(stringResource(R.string.specs_title))
        HintText(stringResource(R.string.specs_intro))
        // The section index i is both the key for rememberSaveable and the test that opens the
        // first group. Reordering SECTIONS therefore changes which saved open state goes with
        // which section.
        CarSpecs.SECTIONS.forEachIndexed { i, (titleRes, fields) ->
            val filled = fields.count { !specs[it.first].isNullOrBlank() }
            // Only the first section starts expanded.
            var open by rememberSaveable(i) { mutableStateOf(i == 0) }
            // Clicking anywhere on the row toggles the group. The fill count is computed above
            // from non-blank values, so a field holding only spaces counts as empty.
            Row(
                Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The arrow glyph prefix shows whether the group is expanded. weight(1f) lets the
                // title take the free width and pushes the count to the end of the row.
                Text(
                    (if (open) "▾ " else "▸ ") + stringResource(titleRes),
                    modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold,
                )
                // specs_filled gets the filled count and the field count, for example 3 and 6 for
                // a tyre group with three of its six fields set. It updates as the user types,
                // because it reads the same state map.
                HintText(stringResource(R.string.specs_filled, filled, fields.size))
            }
            // A collapsed group adds no text fields to the composition, but its values stay in the
            // map.
            if (open) {
                // The three keys matched below (comportement, autre, fiche) get three minimum
                // lines, and every other key gets one.
                fields.forEach { (key, labelRes, hintRes) ->
                    // Free-text fields get a taller input.
                    val lines = when (key) { "comportement", "autre", "fiche" -> 3; else -> 1 }
                    // A missing key shows as an empty field. Clearing a field stores an empty
                    // string instead of removing the key, and forClaude skips such blank values. A
                    // null hint resource gives no placeholder at all.
                    OutlinedTextField(
                        value = specs[key] ?: "",
                        onValueChange = { specs[key] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(labelRes)) },
                        placeholder = hintRes?.let { { Text(stringResource(it)) } },
                        minLines = lines,
                    )
                }
            }
        }
    }
}
