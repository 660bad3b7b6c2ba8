package com.example.pitbox

/** Résolution max choisie dans les réglages. La vidéo n'est réduite que
 *  si elle est plus grande que cette cible. */
object ExportRes {
    // valeurs techniques stables (clef de prefs), les libelles s'affichent localises
    val MODES = listOf("max", "fhd", "hd", "mini")

    // libellé UI localisé
    fun name(m: String): Int = when (m) {
        "mini" -> R.string.vid_res_mini; "hd" -> R.string.vid_res_hd
        "fhd" -> R.string.vid_res_fhd; else -> R.string.vid_res_max
    }
    fun shortSide(m: String): Int? = when (m) {
        "mini" -> 480; "hd" -> 720; "fhd" -> 1080; else -> null   // null = inchangé
    }
    var mode: String
        get() = Prefs.sp.getString("vid_res", "max") ?: "max"
        set(v) { Prefs.sp.edit().putString("vid_res", v).apply() }

    /** Cible paire pour l'encodeur : le côté court est ramené au côté
     *  choisi et le ratio de la source est conservé. Dimensions
     *  inchangées si déjà assez petit. */
    fun target(w: Int, h: Int, m: String): Pair<Int, Int> {
        val s = shortSide(m) ?: return w to h
        val cur = minOf(w, h)
        if (cur <= s) return w to h
        // Scale factor for the short side. Example: 3840x2160 in "hd" mode gives 720/2160, so one
        // third.
        val k = s.toDouble() / cur
        val r = maxOf(w, h).toDouble() / cur          // ratio conservé
        // Encoder sizes must be even; this rounds to the nearest even number. Example: 853.33
        // becomes 854.
        fun even(v: Double) = (Math.round(v / 2) * 2).toInt()
        // cible 16:9 standard (720p → 1280x720, 1080p → 1920x1080)
        if (kotlin.math.abs(r - 16.0 / 9) < 0.01) {
            // Exact 16:9 sources snap to the standard width, so 1080 gives 1920 rather than an
            // off-by-two result.
            val big = even(s * 16.0 / 9)
            return if (w >= h) big to s else s to big
        }
        // Example of another ratio: 1440x1080 in "hd" mode becomes 960x720.
        return even(w * k) to even(h * k)
    }
    // libellés UNIVERSELS (chiffres + "K") : identiques dans toutes les langues
    fun label(w: Int, h: Int): String {
        val long = maxOf(w, h); val short = minOf(w, h)
        return when {
            // Checked on the long side first, so a portrait 2160x3840 is still labelled 4K.
            long >= 3800 -> "4K"; long >= 2600 -> "2,7K"
            short >= 1440 -> "1440p"; short >= 1080 -> "1080p"
            short >= 720 -> "720p"; else -> "${short}p"
        }
    }
}
