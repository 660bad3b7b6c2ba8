package com.example.pitbox

import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

/** Rôle « Testeur Claude Coach ». */
object ClaudeTester {
    data class State(val on: Boolean, val cap: Double, val left: Double)

    fun parse(o: JSONObject): State {
        /**
         * No "claude" object means the role is off.
         */
        val c = o.optJSONObject("claude") ?: return State(false, 0.0, 0.0)
        val cap = c.optDouble("cap", 0.0).let { if (it.isFinite() && it >= 0) it else 0.0 }
        /**
         * Non-finite or negative budgets become 0, e.g. -3.5 → 0.0, like cap above.
         */
        val left = c.optDouble("left", 0.0).let { if (it.isFinite()) it else 0.0 }.coerceAtLeast(0.0)
        /**
         * When on is false, the sent cap and left are dropped so off is always zero.
         */
        return if (c.optBoolean("on", false)) State(true, cap, left) else State(false, 0.0, 0.0)
    }

    /** Cerveau = le site si aucune clé propre et rôle actif. */
    fun useSite(ownKey: String, tester: Boolean): Boolean = ownKey.isBlank() && tester
    /** Réponse possible (clé propre OU rôle actif). */
    fun usable(ownKey: String, tester: Boolean): Boolean = ownKey.isNotBlank() || tester

    /** Budget restant lu dans l'en-tête X-PitBox-Left ; null si absent/invalide. */
    fun leftFrom(header: String?): Double? = header?.trim()?.replace(',', '.')
        ?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }

    const val LEFT_HEADER = "X-PitBox-Left"
    const val API = "api/claude.php"

    /** Erreur « site » d'après le code HTTP ; 403 et 429 seulement si le corps porte error.type = pitbox. */
    fun siteError(code: Int, body: String): String? {
        // An unparseable body counts as not ours; 402 and 502 ignore the body.
        val ours = runCatching { JSONObject(body).optJSONObject("error")?.optString("type") == "pitbox" }.getOrDefault(false)
        return when {
            code == 402 -> "tester_budget"
            code == 403 && ours -> "tester_off"
            code == 429 && ours -> "tester_busy"
            code == 502 -> "tester_site"
            else -> null
        }
    }

    val on: Boolean get() = Prefs.str("cl_tester") == "1"
    /**
     * Empty or unparseable stored values read as 0.0; off stores "", so on reads false.
     */
    val cap: Double get() = Prefs.str("cl_tester_cap").toDoubleOrNull() ?: 0.0
    val left: Double get() = Prefs.str("cl_tester_left").toDoubleOrNull() ?: 0.0

    fun save(s: State) {
        // Seuls l'entrée et la sortie du rôle sont journalisées, avec le plafond à l'entrée.
        if (s.on != on) {
            RunLog.i("claude", if (s.on) "Rôle « Testeur Claude Coach » reçu du site (plafond ${"%.2f".format(s.cap)} $)"
                    else "Rôle « Testeur Claude Coach » retiré")
        }
        // These writes must follow the check above, which reads the stored flag through on.
        Prefs.putStr("cl_tester", if (s.on) "1" else "")
        Prefs.putStr("cl_tester_cap", if (s.on) s.cap.toString() else "")
        Prefs.putStr("cl_tester_left", if (s.on) s.left.toString() else "")
    }
    fun setLeft(v: Double) { Prefs.putStr("cl_tester_left", v.toString()) }
    /** Retire le rôle s'il était actif. */
    fun dropped() { if (on) save(State(false, 0.0, 0.0)) }
}
