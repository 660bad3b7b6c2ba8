package com.example.pitbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Hangi HUD favorilerinin gizlendigini tutar. Secim pref'te virgulle
 * ayrilmis id listesi olarak saklanir.
 */
object HudFav {
    private const val KEY = "hud_hidden"

    /** Gizlenen set bellekte; ilk okumada bir kere doldurulur, reload ile sifirlanir. */
    @Volatile private var cache: Set<String>? = null

    /** Gizlenenler degistikce (ve reload'da) artan sayac. */
    val tick: MutableState<Int> = mutableStateOf(0)

    /** Gizlenen favori id'leri (default yok: tum favoriler gosterilir). */
    val hidden: Set<String>
        get() {
            cache?.let { return it }
            // Any read failure falls back to an empty set, which stays cached until reload.
            val loaded = runCatching {
                // An empty pref splits into one blank entry that the filter drops, so nothing is
                // hidden.
                Prefs.sp.getString(KEY, "").orEmpty()
                    .split(',').filter { it.isNotBlank() }.toSet()
            }.getOrDefault(emptySet())
            cache = loaded
            return loaded
        }

    /** Favori goster/gizle. Cache aninda guncellenir, pref'e yazilir ve tick artar. */
    fun set(id: String, shown: Boolean) {
        val cur = hidden
        // Showing removes the id from the hidden set and hiding adds it. Repeating either leaves
        // the set unchanged but still writes the pref and ticks.
        val next = if (shown) cur - id else cur + id
        cache = next
        Prefs.sp.edit().putString(KEY, next.joinToString(",")).apply()
        tick.value++
        // Kaydedilmis HUD seciminin degistigini bildir.
        Prefs.hudSavedChanged()
    }

    /** Bellegi sifirla; sonraki okuma pref'ten yeniden yukler. */
    fun reload() {
        cache = null
        tick.value++
    }

    /** Ayarlardaki secim listesi: pip HARIC, HudLayout.IDS sirasinda. */
    fun choices(): List<String> = HudLayout.IDS
        .filter { it != "pip" }
        .sortedBy { HudLayout.IDS.indexOf(it) }

}
