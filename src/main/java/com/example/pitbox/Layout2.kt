package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/** Schalter für Layout 2. */
object Layout2 {
    /**
     * This is Compose state, so readers of on recompose when it changes; it is on by default.
     */
    private val _on = mutableStateOf(true)
    var on: Boolean
        get() = _on.value
        set(v) { _on.value = v }

    /** A fold left the screen: its open state falls back to its default (a locked fold stays open). */
    fun removeFold(key: String) = Folds.forget(key)
}

/**
 * Null means the content isn't inside a Fold. Fold provides a spec only when Layout2 is on and
 * Level shows the key.
 */
val LocalFold = compositionLocalOf<FoldSpec?> { null }
/** Titre comme dans la barre de section (fold-first). */
val LocalFoldTitle = compositionLocalOf<String?> { null }

/** Composition-local list that InfoHint adds its text to; null when nothing provides one. */
val LocalFoldInfos = compositionLocalOf<MutableList<String>?> { null }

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
        onDispose { Folds.shown.remove(key) }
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
        FoldCardContent(f, open, infos, showInfo) { foldContent(content) }
    }
}

/**
 * The app's card: full width, padded column. Inside a [Fold] it renders as that fold's card
 * ([FoldPCard]), whose header then carries the title.
 */
@Composable
fun PCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val f = LocalFold.current
    if (f != null) { FoldPCard(f, modifier, content); return }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (title != null) CardTitle(title)
            content()
        }
    }
}

/** Card heading; left out inside a fold's body when it repeats the title the fold header shows. */
@Composable
fun CardTitle(text: String) {
    if (text == LocalFoldTitle.current) return
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

// -- fold-first layout --------------------------------------------------------

@Composable
fun ColumnScope.FoldCardContent(
    fold: FoldSpec,
    open: Boolean,
    infos: SnapshotStateList<String>,
    showInfo: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit
) {
    // -- card header: fold toggle, info button and lock toggle ----------------
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable { Folds.set(fold.key, !open) }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight makes the title column take the leftover width, pushing the controls to the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(fold.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The summary only replaces the body while folded, and is kept to one ellipsized line
            // so the header height stays stable.
            if (!open && fold.summary.isNotBlank())
                Text(
                    fold.summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
        }
        // The info button appears only when the card is open and there is something to show:
        // collected info lines or a CardHelp entry for this key.
        if (open && (infos.isNotEmpty() || CardHelp.id(fold.key) != null))
            IconButton(onClick = { showInfo.value = !showInfo.value }) { Text("ℹ") }
        // The icon's own clickable takes the tap, so toggling the lock does not also fold the card
        // through the row's clickable.
        if (open) {  // edit controls hidden while folded
            val locked = Folds.locked(fold.key)
            val label = stringResource(if (locked) R.string.fold_unlock else R.string.fold_lock)
            Icon(
                if (locked) ToolIcons.Lock else ToolIcons.LockOpen,
                label,
                Modifier
                    .alpha(if (locked) 0.9f else 0.4f)
                    .clickable(onClickLabel = label) { Folds.setLock(fold.key, !locked) }
                    .padding(horizontal = 8.dp, vertical = 10.dp)
                    .size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Text(
            if (open) "▾" else "▸",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary
        )
    }
    // Depends only on showInfo, so a dialog left open stays up even after the card is folded.
    if (showInfo.value) {
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = { TextButton(onClick = { showInfo.value = false }) { Text("OK") } },
            title = { Text(fold.hide ?: fold.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val help = CardHelp.id(fold.key)
                    if (help != null) Text(stringResource(help))
                    if (infos.isEmpty()) {
                        // Placeholder only when there is neither a help string nor any info line.
                        if (help == null) Text("Aucune information supplémentaire.")
                    } else infos.forEachIndexed { i, ln ->
                        Text((if (i == 0) "🔎  " else " ") + ln)
                    }
                }
            }
        )
    }

    // -- card body, shown only while the card is open -------------------------
    if (open) {
        // Inside the card body LocalFold reads null, LocalFoldTitle gets the hide text when set
        // (else the title), and LocalFoldInfos exposes the same list this card's info dialog
        // shows.
        CompositionLocalProvider(
            LocalFold provides null,
            LocalFoldTitle provides (fold.hide ?: fold.title),
            LocalFoldInfos provides infos
        ) {
            // Gives content its own ColumnScope receiver inside the provider.
            Column { content() }
        }
    }
}

/**
 * Folds.set receives the inverse of open, so opening a fold writes false under its key.
 */
private fun setFoldOpen(f: FoldSpec, open: Boolean) { Folds.set(f.key, !open) }

private fun openInfo(showInfo: MutableState<Boolean>) { setShowInfo(showInfo, true) }

/**
 * Folds.setLock receives the inverse of locked, so locking writes false.
 */
private fun setFoldLock(f: FoldSpec, locked: Boolean) { Folds.setLock(f.key, !locked) }

private fun closeInfo(showInfo: MutableState<Boolean>) { setShowInfo(showInfo, false) }

private fun setShowInfo(showInfo: MutableState<Boolean>, v: Boolean) { showInfo.value = v }

@Composable
private fun foldInfoButton(showInfo: MutableState<Boolean>) {
    // The click lambda is remembered once and only closes the info.
    TextButton(onClick = remember { { setShowInfo(showInfo, false) } }) { Text(stringResource(android.R.string.ok)) }
}

@Composable
private fun foldTitle(f: FoldSpec) {
    Text(f.title)
}

@Composable
private fun foldBody(f: FoldSpec, infos: SnapshotStateList<String>) {
    Column(
        Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        CardHelp.id(f.key)?.let { id -> Text(stringResource(id)) }
        // Repeated info lines show once, in first-seen order, after the optional help text.
        infos.distinct().forEach { Text(it) }
    }
}

@Composable
private fun foldContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/** When this field is the search target, wait 350 ms, bring it into view and
 *  then clear the target if it is still this key. */
@Composable
fun BringOnSearch(key: String, bring: androidx.compose.foundation.relocation.BringIntoViewRequester) {
    val target = Folds.goTo.value
    // Keyed on the target, so a new target set during the 350 ms wait cancels this run before it
    // scrolls.
    LaunchedEffect(target) {
        if (target != key) return@LaunchedEffect
        kotlinx.coroutines.delay(350)
        // The tall rect asks for the area from the field's top downward. runCatching keeps a
        // failed scroll from skipping the clear below.
        runCatching { bring.bringIntoView(Rect(0f, 0f, 1f, 100_000f)) }
        // Clears only when the target is still this key, so a newer target chosen meanwhile stays
        // in place.
        if (Folds.goTo.value == key) Folds.goTo.value = null
    }
}

/**
 * When a list is provided through LocalFoldInfos, add the text to it while this
 * is in the composition; otherwise fall back to the plain hint line.
 */
@Composable
fun InfoHint(text: String) {
    val infos = LocalFoldInfos.current
    if (infos == null) { HintText(text); return }
    // Keyed on list and text: a changed text removes the old entry before adding the new one.
    // remove drops one equal entry, so two hints with the same text each take out one copy.
    DisposableEffect(infos, text) {
        infos.add(text)
        onDispose { infos.remove(text) }
    }
}

/** Bold big-letters group title — Layout 2 only; nothing in Layout 1. */
@Composable
fun GroupTitle(text: String) {
    if (!Layout2.on) return
    Text(text, style = MaterialTheme.typography.titleLarge,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 6.dp))
}

/**
 * Expand/collapse-all toggle (Layout 2). Reads "Collapse all" when every panel
 * is open and "Expand all" otherwise; hidden while Folds.shown is empty.
 */
@Composable
fun FoldAllButton() {
    if (!Layout2.on || Folds.shown.isEmpty()) return
    val allOpen = Folds.allOpen()
    ToolButton(
        if (allOpen) ToolIcons.collapse else ToolIcons.expand,
        stringResource(if (allOpen) R.string.tb_collapse_all else R.string.tb_expand_all),
        onClick = { Folds.setAll(!allOpen) },
    )
}

/** Lupen-Knopf, der den Suchdialog oeffnet. */
@Composable
internal fun SearchButton() {
	var open by remember { mutableStateOf(false) }
	IconButton(onClick = { open = true }) {
		Icon(Icons.Filled.Search, stringResource(R.string.search))
	}
	// The dialog's onClose resets the flag, so it can be reopened.
	if (open) SearchDialog { open = false }
}

/** Suchdialog: Treffer in den Daten, passende sichtbare Karten und deren Unterpunkte. */
@Composable
internal fun SearchDialog(onClose: () -> Unit) {
	// Passed as a MutableState so SearchDialogBody can edit the query directly.
	val q = remember { mutableStateOf("") }
	// Formatted with 0 only so the text before the number can be cut out; substringBefore cuts at
	// the first "0" in the string.
	val tn = stringResource(R.string.session_title, 0)
	// Nur der Textteil vor der Nummer, z. B. "Session" aus "Session 0".
	val sesTag = tn.substringBefore("0").trim()
	val query = q.value
	// Recomputed only when the query or Repo.data changes.
	val hits = remember(query, Repo.data)  {
		 Search.find(q.value, Repo.data, { "$sesTag $it" })
	}
	val res = LocalContext.current.resources
	// Sichtbare Karten, deren Titel oder Stichwort zur Eingabe passt.
	val cards = remember(q.value, Folds.shown.toMap()) {
		Folds.shown.entries
			.filter { (key, value) ->
				CardSearch.matches(q.value, value, CardSearch.KW[key]?.let { res.getString(it) } ?: "")
			}
			.map { it.key to it.value }
	}
	// Unterpunkte sichtbarer Karten, deren Titel oder Stichwort zur Eingabe passt.
	val subs = remember(q.value, Folds.shown.toMap()) {
		// Subitems of hidden cards are left out even when they match.
		CardSearch.SUBS.filter {
			it.card in Folds.shown.keys &&
				CardSearch.matches(q.value, res.getString(it.title), res.getString(it.kw))
		}
	}
	AlertDialog(
		onDismissRequest =  onClose,
		confirmButton = { TextButton(onClick = onClose)  { Text(stringResource(R.string.close)) } },
		title = { Text(stringResource(R.string.search)) },
		text  = {
			SearchDialogBody(hits, cards, subs, onClose, q)
		},
	)
}

/** Query field, then the matching sub-items, cards and data hits; each one opens and closes. */
@Composable
private fun SearchDialogBody(
	hits: List<Search.Hit>,
	cards: List<Pair<String, String>>,
	subs: List<CardSearch.Sub>,
	onClose: () -> Unit,
	q: MutableState<String>,
) {
	Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
		OutlinedTextField(q.value, { q.value = it }, Modifier.fillMaxWidth(), singleLine = true,
			placeholder = { Text(stringResource(R.string.l2_search_ph)) })
		if (q.value.trim().length >= 2 && hits.isEmpty() && cards.isEmpty() && subs.isEmpty())
			HintText(stringResource(R.string.l2_search_none))
		subs.forEach { TextButton(onClick = SearchRowOpener(it, onClose)) { Text(stringResource(it.title)) } }
		cards.forEach { (key, title) -> TextButton(onClick = { Folds.focus(listOf(key)); onClose() }) { Text(title) } }
		hits.forEach { h ->
			TextButton(onClick = SearchHitOpener(h, onClose)) {
				Column { Text(h.title); if (h.snippet.isNotBlank()) HintText(h.snippet) }
			}
		}
	}
}

// Current dynamic-layout screen + column, so each Movable knows where/how wide it
// sits. Null ⇒ pass through.
val LocalCardScreen = compositionLocalOf<String?> { null }
/**
 * With no provider, a card is treated as sitting in column 1.
 */
val LocalCardCol = compositionLocalOf { 1 }

// The current card's key, provided to the card's content. Null ⇒ the content isn't
// inside a Movable card.
val LocalCardHelpKey = compositionLocalOf<String?> { null }

/**
 * Wrap a top-level card. Honors the visibility [Level] (off ⇒ dropped).
 *  • layout OFF / no screen ⇒ the original content, unchanged.
 *  • edit mode ON ⇒ a card with a drag handle, the title and a hide/show toggle;
 *    a long-press drag moves it.
 *  • edit mode OFF ⇒ the original content, with [LocalCardHelpKey] set to this card.
 */
@Composable
fun Movable(key: String, title: String, content: @Composable () -> Unit) {
    // The visibility level is checked before the layout switch, so a card whose level is off is
    // dropped even when layout is off.
    if (!Level.show(key)) return
    val screen = LocalCardScreen.current
    // This card's key is not provided here, so its content sees whatever help key surrounds it.
    if (screen == null || !Layout2.on) {
        content()
        return
    }
    // tick = the order-changed signal; read it so every card recomposes in lockstep.
    CardOrder.tick.intValue
    val scr = CardOrder.get(screen)
    // Only the screen whose name matches the editing value is in edit mode; other screens render
    // normally.
    val editing = CardOrder.editing.value == screen
    val hidden = scr.hidden.contains(key)
    // Outside edit mode a hidden card shows nothing; in edit mode it still renders
    // (dimmed) so it can be turned back on.
    if (hidden && !editing) return
    val col = LocalCardCol.current
    // The drag gesture is attached only in edit mode. pointerInput(key) restarts the detector when
    // the key changes.
    val dragMod = if (editing) Modifier.pointerInput(key) {
        // drag holds (key, total dx, total dy) from the start of the drag. After a cancel it is
        // null, and the let keeps it null, so later moves are ignored.
        detectDragGesturesAfterLongPress(
            onDragStart = {
                CardOrder.drag.value = Triple(key, 0f, 0f)
            },
            onDragEnd = { CardOrder.dropNow(screen) },
            onDragCancel = { CardOrder.drag.value = null },
            onDrag = { change, amt ->
                change.consume()
                CardOrder.drag.value = CardOrder.drag.value?.let { Triple(it.first, it.second + amt.x, it.third + amt.y) }
            },
        )
    } else Modifier
    // layoutId(CardId) tells the layout which card and column this is.
    Box(Modifier.layoutId(CardId(key, col)).then(dragMod)) {
        // In edit mode the content itself is not rendered, only the title row.
        if (editing) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    // A hidden card reads visibly dimmed in edit mode; a visible card
                    // stays fully opaque.
                    .alpha(if (hidden) 0.4f else 1f),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                ),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.DragHandle,
                        contentDescription = "Drag to reorder",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                    // weight(1f) takes the spare width, which keeps the toggle at the right edge.
                    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(if (hidden) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = "Hide/show", modifier = Modifier.size(20.dp).clickable {
                        // Hiding and showing apply to this screen only.
                        if (hidden) CardOrder.show(screen, key) else CardOrder.hide(screen, key)
                    })
                }
            }
        } else {
            CompositionLocalProvider(LocalCardHelpKey provides key) { content() }
        }
    }
}

// The help-key local, the movable card title row with its hide/show toggle,
// a slot wrapper for card content, and the routine that places a dragged card
// after a drop.
/**
 * Per screen, the card keys in each column plus a float; dropNow drops nothing for a screen
 * missing here.
 */
internal val lastCols = HashMap<String, Pair<List<List<String>>, Float>>()

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.movableCardBody(title: String, screen: String, saved: CardOrder.Saved, hiddenNow: Boolean, key: String) = Row(
    Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .padding(horizontal = 14.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
) {
    Text("⠿", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
    Text(
        title,
        Modifier.weight(1f).padding(start = 10.dp),
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
    )
    // The key is removed from hidden when hiddenNow and added otherwise, then saved.
    TextButton(onClick = {
        CardOrder.save(screen, saved.copy(hidden = if (hiddenNow) saved.hidden - key else saved.hidden + key))
    }) {
        Text(if (hiddenNow) "🙈" else "👁", style = MaterialTheme.typography.titleLarge)
    }
}

@Composable
internal fun movableSlot(content: @Composable () -> Unit) = content()

fun CardOrder.dropNow(screen: String) {
    val (key, gx, gy) = drag.value ?: return
    // The drag is cleared before the lookups below, so it ends even when no column layout or
    // rectangle is found and nothing is saved.
    drag.value = null
    val (cols, ww) = lastCols[screen] ?: return
    val r = rects[key] ?: return
    // The drop point is the drag offset plus the card's rectangle centre, e.g. gx = 30 with centre
    // x = 100 gives x = 130.
    save(screen, drop(get(screen), cols, key, gx + r.center.x, gy + r.center.y, ww, rects))
}

@Composable
fun OrderedCards(screen: String, two: Boolean, content: @Composable () -> Unit) {
    if (!Layout2.on) {
        if (two) {
            Column { content() }
        } else {
            content()
        }
        return
    }
    // Odczyt licznika, żeby zmiana kolejności wymusiła ponowną kompozycję.
    CardOrder.tick.intValue
    CardOrder.wide = two
    val saved = CardOrder.get(screen)
    val drag = CardOrder.drag.value
    val gap = with(LocalDensity.current) { 14.dp.roundToPx() }
    CompositionLocalProvider(LocalCardScreen provides screen, LocalHalfColumn provides two) {
        // A new policy instance is built whenever any key changes, which makes the stack
        // remeasure.
        val policy = remember(two, gap, saved, screen, drag) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Measure each card with minHeight 0 so a tall parent minimum does not stretch
                    // every card; each keeps its natural height.
                    val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                    // The width is the widest card, clamped to the incoming constraints, or 0 when
                    // there are no cards.
                    val width = constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0)
                    // Gaps go only between cards, so n cards take n-1 gaps. For example, three
                    // 100px cards with a 14px gap give 328px. With no cards, -1 is clamped to 0.
                    val height = placeables.sumOf { it.height } + gap * (placeables.size - 1).coerceAtLeast(0)
                    return layout(width, constraints.constrainHeight(height)) {
                        var y = 0
                        placeables.forEach {
                            it.placeRelative(0, y)
                            y += it.height + gap
                        }
                    }
                }
            }
        }
        Layout(content = content, measurePolicy = policy)
    }
}

@Composable
fun EditCardsButton(screen: String) {
    if (!Layout2.on) return
    // editing holds a single screen, so only one screen is in edit mode at a time.
    val on = CardOrder.editing.value == screen
    ToolButton(
        if (on) ToolIcons.Check else ToolIcons.Edit,
        stringResource(if (on) R.string.tb_done else R.string.tb_edit),
        remember(on, screen) { { CardOrder.editing.value = if (on) null else screen } },
        on,
    )
}

@Composable
fun EditCardsBanner(screen: String) {
    // The banner is shown only on the screen currently being edited.
    if (!Layout2.on || CardOrder.editing.value != screen) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.tb_edit),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            EditCardsButton(screen)
        }
    }
}

// Card body of the edit-cards banner: hint, which card list is being edited, and reset/done actions.
@Composable
private fun ColumnScope.EditCardsBanner(screen: String) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Both banner texts use onPrimaryContainer, except the Debrief label, which takes
                // DebriefColor.
                Text(stringResource(R.string.cards_edit_hint), color = MaterialTheme.colorScheme.onPrimaryContainer)
                // The Debrief cards are a different list than the Track ones, so name the one being edited.
                Text(
                    stringResource(if (Debrief.on) R.string.cards_edit_debrief else R.string.cards_edit_track),
                    color = if (Debrief.on) DebriefColor else MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Reset stores a freshly built CardOrder.Saved() under this screen's key and
                    // leaves CardOrder.editing untouched, so editing stays open afterwards.
                    TextButton(onClick = { CardOrder.save(screen, CardOrder.Saved()) }) { Text(stringResource(R.string.cards_edit_reset)) }
                    // Done writes no card order; it only sets CardOrder.editing to null.
                    TextButton(onClick = { CardOrder.editing.value = null }) { Text(stringResource(R.string.cards_edit_done)) }
                }
        }
}
