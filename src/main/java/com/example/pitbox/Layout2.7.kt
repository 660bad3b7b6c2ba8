/*
 * Builds the list of table files to upload for one car, finds slots whose rule file matches given
 * bytes, and shows a search dialog. buildDumpFiles walks Packer's stems in order and keeps only
 * those that have a selected rule and a readable default file, numbering the kept ones
 * consecutively. globalRuleMatches compares each slot's rule file bytes with a given array.
 * SearchDialog recomputes three result lists from its query on each recomposition and passes the
 * chosen ids to Folds.focus before closing.
 */
package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File

/** Экран текущей card; по умолчанию null. */
val LocalCardScreen = compositionLocalOf<String?> { null }

/** Колонка card в ряду; по умолчанию 0. */
val LocalCardCol = compositionLocalOf<Int> { 0 }

/** Один файл к загрузке для выбранной тачки. */
data class DumpFile(val path: String, val tableCode: String, val table: Int,
                    val index: Int, val default: ByteArray)

/**
 * Файлы к загрузке = база (BuildConfig) × выбранное правило каждой таблицы.
 * Без правила таблица не уезжает. table = 0x0120 + порядковый индекс.
 */
fun buildDumpFiles(
    modsDir: File, carDir: String, ks: String,
    rep: List<SlotInfo>, issues: List<Scanner.Issue>,
    ifaceFields: Map<String, NavFields>, selection: Map<String, String>
): List<DumpFile> {
    /**
     * Uses the last segment of ks without its extension, so "x/pack.zip" gives
     * modsDir/assetto/pack/data; ks must have a dot after its last slash.
     */
    val root = File(File(File(modsDir, "assetto"), ks.substring(ks.lastIndexOf('/') + 1, ks.lastIndexOf('.'))), "data")
    val base = if (BuildConfig.DUMP_LEGACY_BASE) "data" else "data/support/mivid_$carDir"
    val regime = Regime.forCar(carDir, modsDir)
    // Тачки, для которых таблицы не выгружаются.
    val skipRow = Regime.dumpSkipRow(regime, carDir)
    val out = mutableListOf<DumpFile>()
    var index = 0
    for (t in Packer.stemsOf(rep, issues, ifaceFields)) {
        // Keys combine car and stem, such as "car1||brakes"; a stem with no selected rule is
        // skipped.
        val row = selection["$carDir||$t"] ?: continue
        // skipRow is the same for every stem, so when it is true the result is empty.
        if (skipRow) continue
        // Tries each candidate path under root and reads the first one that is a file; if none
        // exists, the stem is dropped.
        val def = Paths.of(modsDir, PathType.DEFAULT, ks, t, row, carDir)
            .map { root.resolve(it) }.firstOrNull { it.isFile }?.readBytes() ?: continue
        out += DumpFile("$base/$t.acd", t, 0x0120 + index, index, def)
        // index grows only for emitted files, so with three stems where the second is dropped the
        // tables are 0x0120 and 0x0121, with no gap.
        index++
    }
    return out
}

/** Sanitised car folder name. */
fun layout2Sanitize(s: String) = s.replace('/', '_').replace('\\', '_')


data class GlobalHit(val db: String, val slot: SlotInfo)

/** Слоты, у которых файл правила байт-в-байт совпадает с content. */
fun globalRuleMatches(
    rep: List<SlotInfo>, issues: List<Scanner.Issue>, content: ByteArray,
    ifaceFields: Map<String, NavFields>, selection: Map<String, String>
): List<Pair<String, SlotInfo>> {
    // An empty array would equal every empty rule file, so it matches nothing.
    if (content.isEmpty()) return emptyList()
    val out = mutableListOf<Pair<String, SlotInfo>>()
    for (s in rep) {
        val hit = s.assignments.any { a ->
            Packer.ruleFile(a, issues, ifaceFields).content.contentEquals(content)
        }
        // Unlike buildDumpFiles, selection is keyed here by carDir alone; a matching slot whose
        // car has no selection is left out.
        if (hit) out += (selection[s.carDir] ?: continue) to s
    }
    return out
}

data class CarCell(val carDir: String, val slots: List<SlotInfo>)

/**
 * Поиск: строка запроса, подсказка «ничего не найдено» при запросе от 2
 * символов без результатов, затем списки подпунктов, card и прочих совпадений.
 */
@Composable
fun SearchDialog(
    subsOf: (String) -> List<Pair<String, String>>,
    cardsOf: (String) -> List<Pair<String, String>>,
    hitsOf: (String) -> List<Pair<String, String>>,
    onClose: () -> Unit
) {
    /**
     * remember keeps the query across recompositions, and each edit recomposes and reruns the
     * three lookups below with the raw, untrimmed text.
     */
    var q by remember { mutableStateOf("") }
    val subs = subsOf(q)
    val cards = cardsOf(q)
    val hits = hitsOf(q)
    Dialog(onDismissRequest = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                q, { q = it }, Modifier.fillMaxWidth(),
                placeholder = { Icon(Icons.Default.Search, null) },
                singleLine = true)
            // Trimming means " a " counts as one character, so no hint is shown for it.
            if (q.trim().length >= 2 && hits.isEmpty() && cards.isEmpty() && subs.isEmpty()) {
                HintText(stringResource(R.string.l2_search_none))
            }
            // Caps the list at 420dp so long results scroll inside the dialog.
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (subs.isNotEmpty()) {
                    // Each non-empty group starts with a divider.
                    item { HorizontalDivider() }
                    items(subs) { sub ->
                        TextButton(onClick = { Folds.focus(listOf(sub.first)); onClose() }) { Text(sub.second) }
                    }
                }
                if (cards.isNotEmpty()) {
                    item { HorizontalDivider() }
                    // "Open all" appears only with at least two cards and focuses all their ids in
                    // one call.
                    if (cards.size > 1) {
                        // Открыть сразу все найденные card.
                        item {
                            TextButton(onClick = { Folds.focus(cards.map { it.first }); onClose() }) {
                                Text(stringResource(R.string.l2_search_open_all, cards.size))
                            }
                        }
                    }
                    items(cards) { card ->
                        TextButton(onClick = { Folds.focus(listOf(card.first)); onClose() }) { Text(card.second) }
                    }
                    // This divider sits between cards and hits only when both are present; hits
                    // shown alone get no leading divider.
                    if (hits.isNotEmpty()) {
                        item { HorizontalDivider() }
                    }
                }
                items(hits) { hit ->
                    TextButton(onClick = { Folds.focus(listOf(hit.first)); onClose() }) { Text(hit.second) }
                }
            }
        }
    }
}

@Composable
fun Layout2Card() = PCard { }

@Composable
fun Layout3Card() { PCard(null) {} }
