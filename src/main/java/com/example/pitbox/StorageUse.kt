package com.example.pitbox

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** État de remplissage du stockage distant, découpé en **paliers** :
 *
 *  - **niveau 1 — avertissement** (≥ 75 %) ;
 *  - **niveau 2 — plein** (≥ 90 %) ;
 *  - sinon (ou jamais mesuré) : niveau 0, rien à dire. */
object StorageUse {

    /** % de l'espace utilisé, borné à 0..100. */
    fun pct(used: Long, free: Long): Int {
        val total = used + free
        // A zero total (never measured) gives 0. The multiply is done in Long before dividing, so
        // large byte counts don't overflow. Example: used 3, free 1 gives 75.
        return if (total > 0) (100L * used / total).toInt().coerceIn(0, 100) else 0
    }

    /** Palier visé par ce pourcentage : 0 calme · 1 à partir de 75 · 2 à partir de 90. */
    fun level(p: Int): Int = when {
        p >= 90 -> 2
        p >= 75 -> 1
        else -> 0
    }

    /** Faut-il (re)mesurer le quota ?
     *  · jamais mesuré, ou mesure de plus de 30 min → on refait une mesure ;
     *  · disque encombré (≥ 80 %) → on re-mesure à chaque fois. */
    fun due(at: Long, used: Long, free: Long, now: Long): Boolean =
        at <= 0L || now - at > 30 * 60_000L ||
                (used + free > 0L && pct(used, free) >= 80)

    /** Si le disque a franchi un palier d'alerte, on l'annonce via GommeSays.
     *  Une seule annonce par jour. */
    fun warnIfFull() {
        val p = pct(Prefs.storeUsed, Prefs.storeFree)
        if (level(p) < 1) return                  // sous les 75 % : rien à annoncer

        // The key is the local ISO date, so the once-a-day limit resets at local midnight.
        val today = LocalDate.now().toString()
        val key = "store_warn_day"
        if (Prefs.sp.getString(key, "") == today) return   // déjà dit ce jour
        // Marked before launching, so a second call the same day returns even if the note hasn't
        // shown yet.
        Prefs.sp.edit().putString(key, today).apply()

        // The note is built and shown on the main thread.
        PitBoxApp.scope.launch(Dispatchers.Main) {
            val t = AppLocale.wrap(PitBoxApp.instance)
            val title = t.getString(R.string.st_chip, p)
            val text = t.getString(R.string.st_full)
            GommeSays.say(GommeSays.Note("store_full",
                if (level(p) >= 2) Mood.PANIC else Mood.SIDE,
                title, text, if (level(p) >= 2) 2 else 0))
        }
    }
}
