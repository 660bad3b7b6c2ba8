/*
 * Keeps the set of HUD favorite ids the user has hidden and shows a full-screen dialog for
 * toggling them. HudFav parses a comma-joined preference string into an in-memory set on first
 * read. Each toggle rewrites both that cache and the preference, then bumps a Compose state
 * counter. HudFavScreen reads the counter, so every toggle or reload recomposes it, re-reads the
 * hidden set and redraws the checkbox rows. HudFavButton only owns the flag that opens and closes
 * the dialog.
 */
package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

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
            // Once loaded, the cached set is returned without touching preferences; a null cache
            // (first read or after reload) falls through to parsing.
            cache?.let { return it }
            // Blank pieces are dropped, so an empty stored value yields an empty set and "a,,b"
            // yields {a, b}. Any exception while reading also yields an empty set, meaning every
            // favorite is shown.
            val loaded = runCatching {
                Prefs.sp.getString(KEY, "").orEmpty()
                    .split(',').filter { it.isNotBlank() }.toSet()
            }.getOrDefault(emptySet())
            cache = loaded
            return loaded
        }

    /** Favori goster/gizle. Cache aninda guncellenir, pref'e yazilir ve tick artar. */
    fun set(id: String, shown: Boolean) {
        val cur = hidden
        // Set arithmetic makes repeat calls harmless: with {a, b} hidden, set("a", true) gives
        // {b}, while set("b", false) leaves {a, b} unchanged.
        val next = if (shown) cur - id else cur + id
        // The cache is replaced before the preference write, so later reads of hidden see the new
        // set at once.
        cache = next
        Prefs.sp.edit().putString(KEY, next.joinToString(",")).apply()
        // Incrementing the state counter is what makes an open HudFavScreen recompose and pick up
        // the change.
        tick.value++
        // Kaydedilmis HUD seciminin degistigini bildir.
        Prefs.hudSavedChanged()
    }

    /** Bellegi sifirla; sonraki okuma pref'ten yeniden yukler. */
    fun reload() {
        // Bumping tick after clearing the cache makes anything keyed on it read hidden again,
        // which then reparses the preference.
        cache = null
        tick.value++
    }

    /** Ayarlardaki secim listesi: pip HARIC, HudLayout.IDS sirasinda. */
    fun choices(): List<String> = HudLayout.IDS
        .filter { it != "pip" }
        .sortedBy { HudLayout.IDS.indexOf(it) }

}

@Composable
fun HudFavButton(
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    var open by remember { mutableStateOf(false) }
    PSecondaryButton(
        text = stringResource(R.string.hud_fav_open),
        onClick = { open = true },
        modifier = modifier
    )
    // Closing through onClose clears the flag, so the button can open the dialog again.
    if (open) HudFavScreen(onClose = { open = false })
}

@Composable
fun HudFavScreen(onClose: () -> Unit) {
    // Reading tick.value here subscribes this composable to the counter, and its value keys the
    // remembered hidden set below.
    val tk = HudFav.tick.value
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The dialog turns off decorFitsSystemWindows, so this padding keeps the header and
            // rows clear of the system bars.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ScreenHeader(stringResource(R.string.hud_fav_title), onClose)
                ScreenColumn {
                    HintText(stringResource(R.string.hud_fav_hint))
                    // Re-read the hidden set whenever the tick changes
                    val h = remember(tk) { HudFav.hidden }
                    HudFav.choices().forEach { id ->
                        val shown = id !in h
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable { HudFav.set(id, !shown) },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox passes its new checked value as shown, while the row's
                            // click passes the negation of the current state, so both routes
                            // toggle the same way.
                            Checkbox(checked = shown, onCheckedChange = { HudFav.set(id, it) })
                            Text(stringResource(hudName(id)))
                        }
                    }
                }
            }
        }
    }
}
