package com.example.pitbox

import org.json.JSONObject

// Nom du pilote / voiture imprimés sur la carte infos du HUD. Défaut = Prefs (pilote) ou garage (voiture),
// surchargé par une SOUS-CLÉ par session ("hud_txt_<id>", JSON). Une surcharge vide ou blanche = défaut.
object HudText {
    // Modèle de la voiture du garage, sans espaces autour ("" si aucun).
    fun garageCar(c: Car?): String = c?.model?.trim().orEmpty()

    /**
     * A blank override falls back to the Prefs driver name, so clearing the field restores the
     * default.
     */
    fun driver(sessionId: String? = null): String = over(sessionId, "driver").let { if (it.isBlank()) Prefs.driverName else it }
    fun car(c: Car?, sessionId: String? = null): String = over(sessionId, "car").let { if (it.isBlank()) garageCar(c) else it }

    fun over(sessionId: String?, k: String): String {
        if (sessionId == null) return ""
        return try {
            // A missing key is parsed as an empty object; malformed JSON is caught below and also
            // yields "".
            val raw = Prefs.str("hud_txt_$sessionId").ifEmpty { "{}" }
            JSONObject(raw).optString(k, "")
        } catch (_: Throwable) { "" }
    }

    // Ne PERSISTE que ce qui diffère du défaut : un champ vide ou égal au défaut n'écrit rien ; aucune
    // surcharge → clé vidée.
    fun setOver(sessionId: String, driver: String, car: String, c: Car?) {
        val o = JSONObject()
        driver.trim().takeIf { it.isNotEmpty() && it != Prefs.driverName }?.let { o.put("driver", it) }
        car.trim().takeIf { it.isNotEmpty() && it != garageCar(c) }?.let { o.put("car", it) }
        // Writing "" when nothing differs clears the key, so a later change of the default applies
        // again.
        Prefs.putStr("hud_txt_$sessionId", if (o.length() == 0) "" else o.toString())
    }
}
