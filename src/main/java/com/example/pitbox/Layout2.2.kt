package com.example.pitbox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Null means the content isn't inside a Fold. Fold provides a spec only when Layout2 is on and
 * Level shows the key.
 */
val LocalFold = compositionLocalOf<FoldSpec?> { null }
val LocalFoldTitle = compositionLocalOf<String?> { null }
private val LocalFoldInfos = compositionLocalOf<List<String>> { emptyList() }
private val LocalCardScreen = compositionLocalOf { "" }
private val LocalCardCol = compositionLocalOf { 0 }
private val LocalCardHelpKey = compositionLocalOf { "" }

private val lastCols = HashMap<String, Pair<List<List<String>>, Float>>()

/**
 * Bungkus utk konten biasa: catat key+title di Folds.shown selama fold tampak,
 * lalu render content di dlm Movable dgn LocalFold terisi spec fold ini.
 */
@androidx.compose.runtime.Composable
fun Fold(
    key: String,
    title: String,
    summary: String = "",
    defOpen: Boolean = false,
    hide: String? = null,
    content: @androidx.compose.runtime.Composable () -> Unit
) {
    // Key yg dimatikan Level -> fold tak digambar sama sekali.
    if (!Level.show(key)) return
    // Layout lama (Layout2 off): render content langsung tanpa fold.
    if (!Layout2.on) { content(); return }
    // Daftarkan key->judul ke Folds.shown selama fold tampak di layar.
    androidx.compose.runtime.DisposableEffect(key, title) {
        // This also re-runs when the title changes: dispose removes the old entry, then the new
        // title is stored under the same key.
        Folds.shown[key] = title
        onDispose { Folds.shown.remove(key); Layout2.removeFold(key) }
    }
    // Keyed on key alone, so a title change doesn't clear Folds.everOpen. That entry is dropped
    // only when the key changes or the fold leaves composition.
    androidx.compose.runtime.DisposableEffect(key) {
        onDispose { Layout2.removeFold(key); Folds.everOpen.remove(key) }
    }
    Movable(key, title) {
        androidx.compose.runtime.CompositionLocalProvider(
            LocalFold provides FoldSpec(key, title, summary, defOpen, hide)
        ) { content() }
    }
}

/**
 * Kartu yg sadar-fold: Card lebar penuh yg bisa digulir ke sini saat pencarian;
 * isinya digambar sesuai status buka fold `f`.
 */
@androidx.compose.runtime.Composable
fun FoldPCard(
    f: FoldSpec,
    modifier: Modifier,
    content: @androidx.compose.runtime.Composable ColumnScope.() -> Unit
) {
    // Status buka dr Folds.open (default = f.defOpen).
    val open = Folds.open(f.key, f.defOpen)
    // Pencarian: kartu yg cocok digulir ke sini.
    val bring = androidx.compose.runtime.remember { BringIntoViewRequester() }
    BringOnSearch(f.key, bring)
    // Daftar info fold, dibuat ulang tiap key berubah.
    val infos = androidx.compose.runtime.remember(f.key) { androidx.compose.runtime.mutableStateListOf<String>() }
    // Toggle tampil info; default mati.
    val showInfo = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // The requester sits on the whole card, so a search match scrolls the entire card into view.
    Card(
        modifier = modifier.fillMaxWidth().bringIntoViewRequester(bring),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        // The card's ColumnScope is passed on so the content lambda keeps its column receiver.
        foldPCardContent37(f, open, infos, showInfo, content, this)
    }
}
