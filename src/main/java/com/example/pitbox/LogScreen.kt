/*
 * Reads one day's run log from a text file, turns its lines into entries newest first, and shows
 * them in a Compose screen that filters by level and by text in the message or tag. The screen
 * keeps the chosen day index, level, query and parsed entries as remembered state. A
 * LaunchedEffect reparses the day file on the IO dispatcher whenever the day or the reload counter
 * changes, and the filter is recomputed from those entries on each recomposition. Buttons pass the
 * same day file to exportToDownloads, which copies it into the shared Downloads collection, or to
 * openInEditor, which offers it to other apps through a FileProvider URI.
 */
package com.example.pitbox

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upper bound on the number of entries kept from one day file. */
private const val MAX_ENTRIES = 5000

/** Start of an entry: `HH:mm:ss[+HH:mm]  LEVEL [tag] message`. */
private val lineRe =
    Regex("^(\\d\\d:\\d\\d:\\d\\d)(?:[+-]\\d\\d:\\d\\d)?  (\\S+) \\[(.*?)\\] (.*)$")

/**
 * Parse one day file into entries, newest first. Continuation lines (e.g.
 * stack traces) are folded into the message of the entry they belong to; only
 * the newest [MAX_ENTRIES] are kept.
 */
fun parseLog(f: File): List<LogEntry> {
    // ArrayDeque lets entries be appended in file order while the oldest one is dropped cheaply
    // from the front.
    val out = ArrayDeque<LogEntry>()
    // A missing day file gives an empty list, not an exception.
    if (!f.exists()) return out
    f.useLines { lines ->
        for (ln in lines) {
            // The whole line must fit, and the optional offset after the time is matched but not
            // captured. For example, "12:03:04+02:00  WARN [gps] lost fix" gives time "12:03:04",
            // level "WARN", tag "gps" and message "lost fix".
            val m = lineRe.matchEntire(ln)
            if (m != null) {
                out.add(
                    LogEntry(
                        m.groupValues[1],
                        RunLog.Lv.of(m.groupValues[2]),
                        m.groupValues[3],
                        m.groupValues[4],
                    ),
                )
                // Adding the 5001st entry evicts the oldest, so at most MAX_ENTRIES remain and
                // they are always the newest ones.
                if (out.size > MAX_ENTRIES) out.removeFirst()
            } else if (out.isNotEmpty()) {
                // A line that doesn't match is trimmed and appended, after a newline, to the
                // latest entry. Lines before the first match are skipped because there is no entry
                // yet.
                val last = out.last()
                out[out.size - 1] = last.copy(text = last.text + "\n" + ln.trim())
            }
        }
    }
    // asReversed gives a reversed view of the deque rather than a copy, so the list comes out
    // newest first without another pass.
    return out.asReversed()
}

/**
 * Copy [f] to the system Downloads collection via MediaStore and return
 * whether it worked.
 */
fun exportToDownloads(ctx: Context, f: File): Boolean {
    return try {
        val cv = ContentValues().apply {
            // The file is saved as "PitBox_" plus the day file's name without extension and always
            // ends in .txt, so day.log becomes PitBox_day.txt.
            put(MediaStore.Downloads.DISPLAY_NAME, "PitBox_${f.nameWithoutExtension}.txt")
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // A day with no file has nothing to export, so no Downloads entry is created for it.
        if (!f.exists()) return false
        // insert returns null when no Downloads row could be created, and the function then
        // reports false.
        val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
            ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { out ->
            f.inputStream().use { it.copyTo(out) }
        }
        RunLog.i("journal", "Journal ${f.name} exporté dans Téléchargements")
        true
    } catch (e: Exception) {
        // Any exception, from inserting the row or from copying, is logged and reported as false.
        RunLog.e("journal", "Export du journal impossible", e)
        false
    }
}

/** Open [f] in any installed plain-text editor via a content:// URI. */
fun openInEditor(ctx: Context, f: File) {
    try {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
        // The read-grant flag lets the chosen app read the content URI without any file access of
        // its own.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "text/plain")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.log_open)))
    } catch (e: Exception) {
        // Any exception from building the URI or starting the chooser ends here, with a warning
        // log and a long toast.
        RunLog.w("journal", "Aucun éditeur pour ouvrir le journal : ${e.javaClass.simpleName}")
        Toast.makeText(ctx, ctx.getString(R.string.log_no_editor), Toast.LENGTH_LONG).show()
    }
}

// ─── SCREEN ─────────────────────────────────────────────────────────────────
@Composable
fun LogScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Computed once while the screen stays composed. When RunLog lists no days, today is used, so
    // days[idx] always has an element to read.
    val days = remember { RunLog.days().ifEmpty { listOf(LocalDate.now()) } }
    var idx by remember { mutableIntStateOf(0) }
    // Level filter codes: 0 keeps all entries, 1 keeps WARN and ERROR, 2 keeps only ERROR.
    var level by remember { mutableIntStateOf(0) } // 0 all, 1 ≥warn, 2 error
    var query by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf(listOf<LogEntry>()) }
    // Used only as an effect key, so incrementing it reparses even when the day is unchanged.
    var reload by remember { mutableIntStateOf(0) }
    var showShare by remember { mutableStateOf(false) }

    if (showShare) LogShareDialog { showShare = false }

    val day = days[idx]
    // Reload whenever the day changes or refresh is pressed; parsing runs on
    // the IO dispatcher.
    LaunchedEffect(day, reload) {
        // When a key changes, the running parse is cancelled and a new one starts, and the old
        // entries stay shown until the new list arrives.
        entries = withContext(Dispatchers.IO) { parseLog(RunLog.fileFor(day)) }
    }
    // Runs on every recomposition, including each keystroke in the search field. An entry whose
    // level is null passes only when level is 0.
    val filtered = entries.filter { e ->
        val okLevel = when (level) {
            0 -> true
            1 -> e.lv == RunLog.Lv.WARN || e.lv == RunLog.Lv.ERROR
            2 -> e.lv == RunLog.Lv.ERROR
            else -> false
        }
        // A blank query matches everything. Otherwise a case-insensitive substring is looked for
        // in the message or the tag, but never in the time.
        okLevel && (query.isBlank() ||
            e.text.contains(query, ignoreCase = true) ||
            e.tag.contains(query, ignoreCase = true))
    }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        ScreenHeader(stringResource(R.string.log_title), onBack)
        Column(
            Modifier.padding(horizontal = 16.dp),
            Arrangement.spacedBy(8.dp),
            Alignment.Start,
        ) {
            // Day navigation through the available day files.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The left chevron raises idx and the right one lowers it, and their enabled flags
                // keep idx within 0 to days.size - 1.
                IconButton(onClick = { idx++ }, enabled = idx < days.size - 1) {
                    Icon(Icons.Filled.ChevronLeft, null)
                }
                Text(
                    day.toString(),
                    Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(onClick = { idx-- }, enabled = idx > 0) {
                    Icon(Icons.Filled.ChevronRight, null)
                }
            }

            ChoiceRow(
                listOf(
                    0 to stringResource(R.string.log_filter_all),
                    1 to stringResource(R.string.log_filter_warn),
                    2 to stringResource(R.string.log_filter_err),
                ),
                level,
            ) { level = it }

            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(R.string.log_search)) },
            )

            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PSecondaryButton(stringResource(R.string.log_export), {
                    // Export and open both resolve the file at click time through the same
                    // RunLog.fileFor(day) call used for parsing.
                    val ok = exportToDownloads(ctx, RunLog.fileFor(day))
                    Toast.makeText(
                        ctx,
                        ctx.getString(if (ok) R.string.log_exported else R.string.log_export_failed),
                        Toast.LENGTH_SHORT,
                    ).show()
                })
                PSecondaryButton(stringResource(R.string.log_open), { openInEditor(ctx, RunLog.fileFor(day)) })
                PSecondaryButton(stringResource(R.string.log_reload), { reload++ })
                PSecondaryButton(stringResource(R.string.logs_open), { showShare = true })
            }
        }

        // The hint appears both when the day has no entries and when the filters remove them all.
        if (filtered.isEmpty())
            HintText(stringResource(R.string.log_empty), Modifier.padding(16.dp))

        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Items are keyed by position, so after a reload or a filter change rows are matched
            // by index.
            items(filtered) { LogEntryItem(it) }
        }
    }
}

/** One log entry: time, level and tag, then the message, coloured by level. */
@Composable
fun LogEntryItem(e: LogEntry) {
    // One colour, derived from the level, is used for both the header line and the message.
    val c = LogColors.of(e.lv)
    Column(Modifier.fillMaxWidth()) {
        // A null level shows as an empty label between the time and the tag.
        Text("${e.time}  ${e.lv?.label.orEmpty()} [${e.tag}]", color = c,
            style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
        Text(e.text, color = c, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
    }
}
