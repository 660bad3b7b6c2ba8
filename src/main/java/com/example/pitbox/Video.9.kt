package com.example.pitbox

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Buttons that edit one slow-motion segment: seek to it, move its start, set it to the
// current position, change its length and speed, or delete it.
@Composable fun SlowMoEditButtons(q: SlowMo.Seq, s: TrackSession, seqs: List<SlowMo.Seq>, i: Int, here: Long?) {
        TextButton(onClick = remember(q) { { VideoSync.seek(q.atMs) } }) { Text("◀") }
        // Keyed on q and the list so a tap edits the current segment. Start stays within
        // 0..durationMs.
        TextButton(onClick = remember(s, seqs, i, q) { { slowMoListPut(s, seqs, i, q.copy(atMs = (q.atMs - 500).coerceAtLeast(0))) } }) { Text("−0,5 s") }
        TextButton(onClick = remember(s, seqs, i, q) { { slowMoListPut(s, seqs, i, q.copy(atMs = (q.atMs + 500).coerceAtMost(s.durationMs))) } }) { Text("+0,5 s") }
        // Disabled while there is no current position.
        TextButton(onClick = remember(here, s, seqs, i, q) { { if (here != null) slowMoListPut(s, seqs, i, q.copy(atMs = here)) } }, enabled = here != null) { Text("ici") }
        // Length stays between 500 ms and 15 s.
        TextButton(onClick = remember(s, seqs, i, q) { { slowMoListPut(s, seqs, i, q.copy(lenMs = (q.lenMs - 500).coerceAtLeast(500))) } }) { Text("−0,5 s") }
        TextButton(onClick = remember(s, seqs, i, q) { { slowMoListPut(s, seqs, i, q.copy(lenMs = (q.lenMs + 500).coerceAtMost(15_000))) } }) { Text("+0,5 s") }
        // Toggles speed: at or below 0.3 it becomes 0.5, otherwise 0.25, and the label shows the
        // speed a tap will set.
        TextButton(onClick = remember(s, seqs, i, q) { { slowMoListPut(s, seqs, i, q.copy(speed = if (q.speed <= 0.3f) 0.5f else 0.25f)) } }) { Text(if (q.speed <= 0.3f) "×½" else "×¼") }
        // Deletes by index, dropping only entry i.
        TextButton(onClick = remember(s, seqs, i) { { SlowMo.save(s.id, seqs.filterIndexed { j, _ -> j != i }) } }) { Text("🗑") }
}

// Appends a new slow-motion segment at the current position, if there is one.
fun slowMoListSaveHere(s: TrackSession, seqs: List<SlowMo.Seq>, here: Long?) {
    if (here != null) { SlowMo.save(s.id, seqs + SlowMo.Seq(atMs = here)); RunLog.i("video", "Ralenti ajouté à " + Units.lap(here)) }
}
