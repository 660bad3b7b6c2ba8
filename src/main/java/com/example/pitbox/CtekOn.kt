package com.example.pitbox

/** Přepínač Ctek uložený v Prefs; bez uložené hodnoty zapnuto, má-li aspoň jedno auto platný kód Ctek. */
object CtekOn {
    /**
     * Unset means empty, so the default follows the cars' current Ctek codes.
     */
    var on: Boolean
        get() { val v = Prefs.str("ctek_on"); return if (v.isEmpty()) Repo.data.cars.any { Ctek.valid(it.ctekCode) } else v == "1" }
        set(v) = Prefs.putStr("ctek_on", if (v) "1" else "0")
}
