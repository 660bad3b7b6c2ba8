/*
 * Keeps the set of hidden OBD series and the focused series key in Prefs.sp, and finds the value
 * span of samples inside a time window.
 */
package com.example.pitbox

object ObdView {
    fun hidden(): Set<String> = Prefs.sp.getStringSet("obd_hidden", emptySet()) ?: emptySet()
    fun setHidden(s: Set<String>) = Prefs.sp.edit().putStringSet("obd_hidden", s).apply()
    fun focus(): String = Prefs.sp.getString("obd_focus", "") ?: ""
    fun setFocus(k: String) = Prefs.sp.edit().putString("obd_focus", k).apply()

    // Y-spänn för datan inom fönstret. null = ingen data i fönstret.
    fun range(t: LongArray, v: FloatArray, from: Long, to: Long): Pair<Float, Float>? {
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        for (i in t.indices) if (t[i] in from..to) { mn = minOf(mn, v[i]); mx = maxOf(mx, v[i]) }
        // mn can only exceed mx when no timestamp fell inside the inclusive window, so that case
        // gives null.
        return if (mn <= mx) mn to mx else null
    }
}
