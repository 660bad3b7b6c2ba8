/*
 * Imports a picked VBO file for a session. It parses the file off the main thread and rejects a
 * file it cannot read or one whose start is more than 3 minutes from the RaceBox start. It then
 * stores the text under the session id and publishes the quality and file name. Each failure sets
 * err to a string resource and returns early.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GpsPickerImport(
    private val f: RaceBoxFile,
    private val s: TrackSession,
    private val onGps: (String) -> Unit,
    private val ctx: Context,
    private val uri: Uri,
    private val err: MutableState<Int?>,
    private val q: MutableState<GpsQuality?>,
) {

    suspend fun pick() {
        val parsed = withContext(Dispatchers.IO) { GpsPickerParse(ctx, uri).parse() }
        // On a parse failure, logs the exception message and reports rb_gps_bad, leaving q
        // unchanged and onGps uncalled.
        val (text, g) = parsed.getOrNull() ?: run {
            RunLog.w("racebox", "VBO refusé : ${parsed.exceptionOrNull()?.message}")
            err.value = R.string.rb_gps_bad; return
        }
        // rejette un VBO d'une autre séance : départs écartés de plus de 3 minutes
        val vboStart = g.start
        val sessionStart = f.startUtc
        // If either start is null, the check is skipped and the file is accepted. toMinutes
        // truncates, so a 3 min 59 s gap gives 3 and passes, while 4 min gives 4 and is rejected.
        val mismatch =
            vboStart != null && sessionStart != null &&
                abs(Duration.between(vboStart, sessionStart).toMinutes()) > 3
        if (mismatch) {
            RunLog.w("racebox", "VBO d'une autre session ($vboStart au lieu de $sessionStart)")
            err.value = R.string.rb_gps_mismatch; return
        }
        val name = "${s.id}.vbo"
        withContext(Dispatchers.IO) { GpsPickerWrite(ctx, name, text).write() }
        RunLog.i("racebox", "VBO ajouté : ${g.min}-${g.max} satellites, GPS faible ${g.weakPct.toInt()} %")
        // err is cleared only after the write returns. A throwing write leaves err and q as they
        // were.
        err.value = null; q.value = g
        onGps(name)
    }
}
