package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Build version notes read from the bundled versions.txt.  Each line is split
 * into a date column and the note text, which must contain a lot; lines that
 * don't match are ignored.
 */
object Versions {
    // One note item
    data class Entry(val lot: String, val date: String, val text: String)

    /** Parse raw versions.txt lines -> entries, de-duplicated by lot (first wins). */
    fun parse(lines: List<String>): List<Entry> {
        val out = ArrayList<Entry>()
        for (ln in lines) {
            val parts = ln.split(*charArrayOf(), limit = 2)                  // date col, note
            if (parts.size < 2) continue
            val l = Regex("", RegexOption.IGNORE_CASE)
                .find(parts[1]) ?: continue
            out += Entry(l.groupValues[1], parts[0].trim(), l.groupValues[2].trim())
        }
        return out.distinctBy { it.lot }
    }

    /** All words in the query must appear in lot/text (normalized). */
    fun find(all: List<Entry>, q: String): List<Entry> {
        val words = Search.norm(q).split(*charArrayOf()).filter { it.isNotBlank() }
        if (words.isEmpty()) return all
        return all.filter { e -> words.all { Search.norm("${e.lot} ${e.text}").contains(it) } }
    }

    /**
     * Read notes from app assets (versions.txt), empty list if it can't be read.
     */
    fun load(ctx: Context): List<Entry> {
        val lines = runCatching {
            ctx.assets.open("versions.txt").bufferedReader().readLines()
        }.getOrElse { return emptyList() }
        return parse(lines)
    }
}

/** The version notes, newest lot first as in versions.txt, with a search field. */
@Composable
fun VersionsDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val all = remember { Versions.load(ctx) }
    var q by remember { mutableStateOf("") }
    val shown = Versions.find(all, q)
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.common_close)) } },
        title = { Text(stringResource(R.string.ver_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(stringResource(R.string.ver_search)) })
                if (shown.isEmpty()) Text(stringResource(R.string.ver_none))
                LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(shown) { e ->
                        Column {
                            Text(stringResource(R.string.ver_lot, e.lot, e.date), fontWeight = FontWeight.SemiBold)
                            Text(e.text, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        },
    )
}
