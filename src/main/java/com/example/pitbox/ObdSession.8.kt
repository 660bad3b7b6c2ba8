package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File

/** A persisted OBD dataset: a captured sequential PID walk (`kind=obd-v1`). The PIDs that
 *  were actually present are re-derived from the [ObdReading]s ([ObdSessionCodec.pids]), so
 *  a custom PID set round-trips naturally and needs no envelope field. */
internal data class ObdSession(
    val source: String?,
    val startLapMs: Long,
    val endLapMs: Long,
    val readings: List<ObdReading>,
    /** Free-text car setup / note recorded with this session (`setup` field). `null` =
     *  none — older sessions stay unannotated. Per-session, unlike the shared trace. */
    val setup: String? = null,
)

/** Persist + load OBD sessions in the shared dataset folder. Mirrors [TraceIo] / [GforceDatasetIo]. */
internal object ObdSessionStore {

    fun save(ctx: Context, s: ObdSession): Uri? {
        val name = ObdSessionCodec.defaultFileName()
        // Written to the cache first, and FileIo copies it into the dataset folder.
        val file = File(ctx.cacheDir, name)
        file.writeText(
            ObdSessionCodec.encode(s.source, s.startLapMs, s.endLapMs, s.readings, s.setup)
        )
        return FileIo.saveCopyFrom(ctx, file, name, FileIo.Folder.DATASET)
    }

    fun load(ctx: Context, uri: Uri): ObdSession? = runCatching {
        // A null stream throws inside runCatching, so an unreadable URI, like a bad file, makes
        // load return null.
        val text = ctx.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        val d = ObdSessionCodec.decode(text)
        ObdSession(
            source = d.source,
            startLapMs = d.startLapMs,
            endLapMs = d.endLapMs,
            readings = d.readings,
            setup = d.setup,
        )
    }.getOrNull()
}

/** Persist + load mountingPosition-tagged OBD/ELM327 ledger rows for runs overlays. */
internal object ObdPositionLedgerStore {

    fun save(ctx: Context, nowMs: Long, rows: List<OverlayRow>): Uri? {
        // Nothing is written for an empty ledger, and the caller gets null.
        if (rows.isEmpty()) return null
        val name = ObdPositionLedgerCodec.defaultFileName(nowMs)
        val file = File(ctx.cacheDir, name)
        file.writeText(ObdPositionLedgerCodec.encode(rows))
        return FileIo.saveCopyFrom(ctx, file, name, FileIo.Folder.DATASET)
    }

    /** Load an `obd-position-ledger-v1` JSON file's rows, ready for `OverlayMath.merge`. */
    fun load(ctx: Context, uri: Uri): List<OverlayRow> = runCatching {
        // Any read or decode failure yields an empty list, the same as a file with no rows.
        val text = ctx.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        ObdPositionLedgerCodec.decode(text).rows
    }.getOrElse { emptyList() }
}

/** Multi-lap OBD chart: laps laid end to end by start time, or overlaid when [over] is set. */
@Composable
private fun ObdMultiChart(
    ls: List<Line>,
    laps: List<Triple<Int, Long, Long>>,
    over: Boolean,
    focus: String,
    names: Map<String, String>,
    lapName: String,
    height: Dp,
) {
    val bg = MaterialTheme.colorScheme.surfaceVariant
    val mark = MaterialTheme.colorScheme.onSurface
    // Keyed on laps and mode, so a new lap set or toggling overlay clears the cursor and zoom.
    var pick by remember(laps, over) { mutableStateOf<Float?>(null) }
    var vp by remember(laps, over) { mutableStateOf(ChartZoom.Vp()) }
    // Lets the zoom modifier's getter read the current viewport without restarting its gesture
    // handling on every change.
    val vpS = rememberUpdatedState(vp)
    // The end-to-end layout follows start time, not the order laps were passed in.
    val segs = remember(laps) { laps.sortedBy { it.second } }
    // Longest lap (at least 1 ms); throws on an empty lap list.
    val maxDur = laps.maxOf { it.third - it.second }.coerceAtLeast(1L)
    // Gaps between laps are not counted, and the floor of 1 keeps the division below defined when
    // every lap has zero length.
    val total = segs.sumOf { it.third - it.second }.coerceAtLeast(1L)
    ChartBox {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(chartHeight(height))
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .pointerInput(laps, over) {
                    detectTapGestures(onDoubleTap = {
                        vp = ChartZoom.Vp()
                        pick = null
                    })
                }
                .chartZoom(laps to over, false, { vpS.value }, { vp = it })
                .pointerInput(laps, over) {
                    detectTapGestures(onTap = { pick = it.x })
                }
        ) {
            // Lap boundaries on the combined timeline; overlaid laps share one start.
            if (!over) {
                var acc = 0L
                for ((_, start, end) in segs) {
                    // Each line marks a lap's start at its share of the summed durations: laps of
                    // 30 s and 60 s give total 90 000, so the second line sits at width × 30 000 /
                    // 90 000 = one third; no line marks the last lap's end.
                    val x = size.width * acc / total
                    drawLine(mark.copy(alpha = 0.3f), Offset(x, 0f), Offset(x, size.height))
                    acc += end - start
                }
            }
            pick?.let { x -> drawLine(mark, Offset(x, 0f), Offset(x, size.height)) }
        }
    }
}

/** ISO timestamp + no colons → safe, sortable filename. Shared by the OBD persisters. */
internal fun isoStamp() = java.time.OffsetDateTime.now().toString().replace(":", "")
