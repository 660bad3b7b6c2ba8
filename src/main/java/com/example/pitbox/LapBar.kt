package com.example.pitbox

// Small/large toggle of the fullscreen lap bar, persisted in the shared preferences.
object LapBar {
    /**
     * False (large) when never stored. Setting writes asynchronously via apply().
     */
    var small: Boolean
        get() = Prefs.sp.getBoolean("lc_bar_small", false)
        set(v) = Prefs.sp.edit().putBoolean("lc_bar_small", v).apply()

    fun arrow(small: Boolean) = if (small) "▴" else "▾"
}
