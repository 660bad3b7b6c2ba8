package com.example.pitbox

import android.content.Context
import android.net.Uri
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

/** ISO timestamp + no colons → safe, sortable filename. Shared by the OBD persisters. */
internal fun isoStamp() = java.time.OffsetDateTime.now().toString().replace(":", "")
