package com.example.pitbox

import java.util.Locale
import kotlin.math.abs
import org.json.JSONObject

/**
 * Cœur pur du carnet de coûts par voiture : import de factures (texte OCR, boîtes OCR, réponse JSON d'un LLM)
 * et stats de coût au km. Aucun accès Android ici (pas de Context) → testable sans runtime Android.
 */
object Costs {
    data class Cat(val id: String, val emoji: String, val forDay: Boolean, val wear: Boolean)

    // forDay : frais de journée (exclus du coût au km) ; wear : usure mécanique (wearPerKm).
    val CATS = listOf(
        Cat("fuel",      "", forDay = false, wear = false),
        Cat("tyres",     "", forDay = false, wear = true),
        Cat("parts",     "", forDay = false, wear = true),
        Cat("",    "", forDay = false, wear = true),
        Cat("service",   "", forDay = false, wear = true),
        Cat("track",     "", forDay = true,  wear = false),
        Cat("hotel",     "", forDay = true,  wear = false),
        Cat("travel",    "", forDay = true,  wear = false),
        Cat("plates",    "", forDay = false, wear = false),
        Cat("insurance", "", forDay = false, wear = false),
        Cat("other",     "", forDay = false, wear = false)
    )

    fun cat(id: String): Cat = CATS.firstOrNull { it.id == id } ?: CATS.last()

    // Mots-clés de catégorisation automatique (libellé OCR + nom du marchand, sans casse), multilingues.
    // Premier groupe qui matche gagne.
    private val KW: List<Pair<String, List<String>>> = listOf(
        "plates" to listOf("taxe de circulation", "taxe annuelle", "impôt sur les véhicules", "impot sur les vehicules", "plaques", "service des automobiles", "office de la circulation", "verkehrssteuer", "motorfahrzeugsteuer", "strassenverkehrsamt", "tassa di circolazione", "imposta di circolazione"),
        "insurance" to listOf("assurance", "versicherung", "assicurazione", "insurance", "responsabilité civile", "casco", "", "allianz", "mobilière", "mobiliar", "generali", "helvetia", "baloise", "vaudoise", "smile.direct"),
        "fuel" to listOf("essence", "sans plomb", "", "", "", "", "diesel", "gazole", "carburant", "benzin", "bleifrei", "super plus", "benzina", "fuel", "petrol", "v-power", "ultimate", "litre", "liter"),
        "tyres" to listOf("", "reifen", "pneumatic", "gomme", "tyre", "tire", "michelin", "pirelli", "nankang", "toyo", "", "bridgestone", "continental", "hankook", "nitto", "semi-slick", "slick", "montage", "équilibrage", "equilibrage", "valve"),
        "" to listOf("huile", "", "motoröl", "olio", "", "", "", "", "", "lubrifiant", "liquide de frein", "dot 4", "dot4"),
        "parts" to listOf("plaquette", "disque", "filtre", "bougie", "courroie", "amortisseur", "bremsbel", "bremssch", "filter", "pastiglie", "dischi", "brake pad", "brake disc", "", "rotor", "spark plug", "roulement", "rotule", "silentbloc", "pièce", "piece", "ersatzteil"),
        "service" to listOf("", "", "", "", "service", "entretien", "révision", "revision", "contrôle", "", "geometrie", "parallélisme", "arbeit", "wartung", "manodopera", "tagliando", "labour", "labor", "diagnostic", "expertise"),
        "track" to listOf("droit de piste", "track day", "trackday", "journée piste", "circuit", "inscription", "rennstrecke", "freies fahren", "pistenmiete", "pista", "session", "licence", "lizenz", "transpondeur", "bruit"),
        "hotel" to listOf("hôtel", "hotel", "nuit", "nuitée", "chambre", "booking", "", "übernachtung", "zimmer", "camera", "pernottamento"),
        "travel" to listOf("péage", "peage", "autoroute", "vignette", "maut", "parking", "parkhaus", "pedaggio", "train", "ferry", "toll")
    )

    fun guess(label: String, vendor: String = ""): String {
        val hay = (label + " " + vendor).lowercase()
        val padded = " $hay "
        return KW.firstOrNull { (_, words) -> words.any { padded.contains(it) } }?.first ?: "other"
    }

    // Montant signé extrait d'un token OCR (apostrophes de milliers ignorées), ou null si ce n'en est pas un.
    fun amount(s: String): Double? {
        var t = s.trim().replace("", "'").replace("", " ").replace(" ", "")
            .replace("'", "")
        val neg = t.startsWith("-") || t.endsWith("-")
        t = t.trim(*charArrayOf())
        if (!Regex("").matches(t)) return null
        val lastSep = maxOf(t.lastIndexOf('.'), t.lastIndexOf(','))
        val decimal = lastSep >= 0 && (t.length - lastSep - 1) in 1..2
        val value = if (decimal) t.substring(0, lastSep).replace(".", "").replace(",", "") + "." + t.substring(lastSep + 1)
        else t.replace(".", "").replace(",", "")
        return value.toDoubleOrNull()?.let { if (neg) -it else it }
    }

    // Quantité de litres sur une ligne de carburant (« 42.15 L », « 40,0 l ») ; 0 si absente ou hors 1..200.
    fun liters(text: String): Double {
        val hit = Regex("""(\d{1,3}[.,]\d{1,3})\s*(?:l|lt|ltr|litres?|liters?|liter)\b""", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)
            ?.replace(',', '.')?.toDoubleOrNull() ?: return 0.0
        return if (hit in 1.0..200.0) hit else 0.0
    }

    // Date du texte : d'abord un premier motif renvoyé tel quel, sinon le premier triplet jour/mois/année
    // plausible (année sur 2 chiffres complétée en 20xx), ou "" si aucune.
    fun date(text: String): String {
        Regex("").find(text)?.let { return it.value }
        val m = Regex("").findAll(text)
            .firstOrNull { val (d, mo) = it.groupValues[1].toInt() to it.groupValues[2].toInt(); d in 1..31 && mo in 1..12 }
            ?: return ""
        val y = m.groupValues[3].let { if (it.length == 2) "20$it" else it }
        return "".format(y, m.groupValues[2].toInt(), m.groupValues[1].toInt())
    }

    data class Line(val label: String, val amount: Double, val category: String, val liters: Double = 0.0)
    data class Draft(val vendor: String, val date: String, val total: Double?, val currency: String, val lines: List<Line>)

    // Détecteurs de lignes de total. TOTAL_WORDS garde le plus grand match comme total déclaré ;
    // SUBTOTAL_WORDS et SKIP_WORDS écartent sous-totaux, moyen de paiement, rendu.
    private val TOTAL_WORDS = listOf("total", "à payer", "a payer", "montant", "net à payer", "", "betrag", "summe", "gesamt", "zu bezahlen", "totale", "importo", "da pagare", "amount due", "grand total", "endbetrag", "rechnungsbetrag")
    private val SUBTOTAL_WORDS = listOf("sous-total", "sous total", "subtotal", "sub-total", "zwischensumme", "subtotale", "total tva", "", "total ht", "netto")
    private val SKIP_WORDS = listOf("", "", "", "", "", "sous-total", "sous total", "subtotal", "zwischensumme", "subtotale", "rabais total", "rendu", "rückgeld", "resto", "change", "espèces", "bar ", "carte", "karte", "visa", "mastercard", "twint", "maestro", "postfinance", "taux", "satz", "aliquota", "rate", "iban", "", "", "page", "seite")

    private val END_AMOUNT = Regex("", RegexOption.IGNORE_CASE)

    // Heuristique (sans LLM) : texte OCR → brouillon. Le « total » est la ligne de total la plus grande
    // (à défaut la somme des lignes). Chaque ligne garde son montant de fin et une catégorie devinée.
    fun parse(text: String, defaultCurrency: String = ""): Draft {
        val rows = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val vendor = rows.take(6).firstOrNull { l -> l.count { it.isLetter() } >= 3 && l.count { it.isDigit() } <= 2 && !l.contains("@") }
            .orEmpty().take(60)
        var total: Double? = null
        val lines = mutableListOf<Line>()
        for (row in rows) {
            val m = END_AMOUNT.find(row) ?: continue
            val amt = amount(m.groupValues[1]) ?: continue
            val label = row.substring(0, m.range.first).trim().trimEnd(*charArrayOf()).trim()
            val low = row.lowercase()
            if (SUBTOTAL_WORDS.any { low.contains(it) }) continue
            if (TOTAL_WORDS.any { low.contains(it) }) { if (total == null || amt > total!!) total = amt; continue }
            if (SKIP_WORDS.any { low.contains(it) }) continue
            if (label.count { it.isLetter() } >= 2 && amt != 0.0) lines += Line(label.take(80), amt, guess(label, vendor), liters(row))
        }
        val l = text.lowercase()
        val currency = when {
            Regex("").containsMatchIn(l) -> ""
            l.contains("") || Regex("\\beur\\b|\\beuro").containsMatchIn(l) -> ""
            else -> defaultCurrency
        }
        return Draft(vendor, date(text), total ?: lines.sumOf { it.amount }.takeIf { it > 0 }, currency, lines)
    }

    // Reconstitution des lignes à partir de boîtes OCR (token, (haut,bas), gauche) : on groupe par milieu de
    // ligne vertical puis on concatène dans l'ordre de lecture.
    fun rows(boxes: List<Triple<String, Pair<Int, Int>, Int>>): String {
        val sorted = boxes.sortedBy { (it.second.first + it.second.second) / 2 }
        val rows = mutableListOf<MutableList<Triple<String, Pair<Int, Int>, Int>>>()
        for (tok in sorted) {
            val mid = (tok.second.first + tok.second.second) / 2
            val row = rows.lastOrNull()?.takeIf { r ->
                val top = r.minOf { it.second.first }; val bot = r.maxOf { it.second.second }
                val height = (bot - top).coerceAtLeast(1)
                top <= mid && mid <= bot || (abs(mid - (top + bot) / 2) < height / 2)
            }
            if (row != null) row += tok else rows += mutableListOf(tok)
        }
        return rows.joinToString("\n") { r -> r.sortedBy { it.third }.joinToString("  ") { it.first } }
    }

    // Prompt demandant au LLM un brouillon JSON de la facture.
    fun claudePrompt(lang: String): String = """
        Lis cette facture ou ce ticket (une ou plusieurs pages, ou une capture d'écran d'une commande) pour un carnet
        d'entretien et de coûts d'une voiture de circuit. Réponds UNIQUEMENT avec un JSON, sans texte autour :
        {"vendor": "...", "date": "AAAA-MM-JJ", "currency": "CHF|EUR|...", "total": 123.45,
         "lines": [{"label": "...", "amount": 12.34, "liters": 0, "category": "fuel|tyres|parts|oil|service|track|hotel|travel|plates|insurance|other"}]}
        « liters » : litres de carburant de la ligne (0 si ce n'est pas de l'essence). « plates » = taxe de circulation (plaques).
        Montants TTC, nombres avec un point décimal. Une ligne par article ou prestation (pas les sous-totaux, la TVA,
        le rendu de monnaie ni le moyen de paiement). Libellés courts, dans la langue « $lang ». Champ inconnu : "" ou null.
    """.trimIndent()

    // Parse la réponse JSON d'un LLM → brouillon, ou null si format inutilisable.
    fun parseClaude(text: String): Draft? {
        return try {
            val json = text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1)
            val o = JSONObject(json)
            val lines = o.optJSONArray("lines")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val e = a.getJSONObject(i); val amt = e.optDouble("amount", Double.NaN)
                    if (amt.isNaN()) null else {
                        val cat = e.optString("category")
                        val catOk = CATS.any { it.id == cat }
                        val lit = e.optDouble("liters", 0.0).let { if (it.isNaN()) 0.0 else it }
                        Line(e.optString("label").take(80), amt, if (catOk) cat else guess(e.optString("label")), lit)
                    }
                }
            }.orEmpty()
            val total = o.optDouble("total", Double.NaN).takeIf { !it.isNaN() } ?: lines.sumOf { it.amount }.takeIf { it > 0 }
            Draft(o.optString("vendor").take(60), o.optString("date").let { if (Regex("").matches(it)) it else "" },
                total, o.optString("currency").ifBlank { "" }.uppercase().take(3), lines)
        } catch (_: Throwable) { null }
    }

    // Somme par catégorie, triée décroissant.
    fun byCategory(list: List<Expense>): List<Pair<String, Double>> =
        list.groupBy { it.category }.map { it.key to it.value.sumOf { e -> e.amount } }.sortedByDescending { it.second }

    // Usure mécanique ramenée au km, ou null si la voiture n'a pas assez roulé pour être interprétable.
    fun wearPerKm(carExpenses: List<Expense>, carKm: Double): Double? {
        if (carKm < 20.0) return null
        val wear = carExpenses.filter { cat(it.category).wear }.sumOf { it.amount }
        return if (wear <= 0) null else wear / carKm
    }

    // Coûts ramenés au km entre le premier et le dernier relevé kilométrique : total, carburant,
    // entretien et frais fixes (plaques, assurance).
    data class PerKm(val km: Int, val all: Double, val fuel: Double, val upkeep: Double, val fixed: Double = 0.0)

    fun perKm(list: List<Expense>): PerKm? {
        val withOdo = list.filter { it.odo > 0 }
        if (withOdo.size < 2) return null
        val first = withOdo.minWith(compareBy({ it.odo }, { it.date }))
        val km = withOdo.maxOf { it.odo } - first.odo
        if (km < 50) return null
        // Le 1er relevé kilométrique est la borne de départ : il ne compte pas dans le coût, ni les
        // dépenses antérieures à ce départ.
        val counted = list.filter { !cat(it.category).forDay && it.id != first.id && it.date >= first.date }
        fun part(pred: (Expense) -> Boolean) = counted.filter(pred).sumOf { it.amount } / km
        return PerKm(km, part { true }, part { it.category == "fuel" }, part { it.category in setOf("tyres", "parts", "", "service") },
            part { it.category in setOf("plates", "insurance") })
    }

    // Consommation en L/100 km : litres des pleins suivant le premier, sur la distance entre le premier et le
    // dernier plein — le premier plein marque le compteur de départ, comme le 1er relevé dans perKm.
    fun per100(list: List<Expense>): Double? {
        val fuel = list.filter { it.category == "fuel" && it.odo > 0 && it.liters > 0 }
            .sortedWith(compareBy({ it.odo }, { it.date }))
        if (fuel.size < 2) return null
        val km = fuel.last().odo - fuel.first().odo
        if (km < 50) return null
        val liters = fuel.drop(1).sumOf { it.liters }
        return liters / km * 100.0
    }

    // La journée rattachée à une dépense : seulement pour les catégories de DAYABLE, sinon vide.
    fun dayFor(category: String, dayId: String): String = if (dayable(category)) dayId else ""

    // Les catégories qui peuvent être rattachées à une journée.
    val DAYABLE = setOf("fuel", "tyres", "parts", "", "track", "hotel", "travel")
    fun dayable(category: String): Boolean = category in DAYABLE

    // Catégorie connue telle quelle, sinon « other ».
    fun known(category: String): String = if (CATS.any { it.id == category }) category else "other"

    fun money(v: Double, cur: String): String =
        "".format(Locale.US, v).replace(',', '\'') + " " + cur

    // Types MIME partageables comme coût : PDF ou image. Renvoie "pdf"/"image", ou null si neutre/mixte/vide.
    fun shareKind(types: List<String>): String? = when {
        types.isEmpty() -> null
        types.first().equals("application/pdf", true) -> "pdf"
        types.all { it.startsWith("image/", true) } -> "image"
        else -> null
    }
}
