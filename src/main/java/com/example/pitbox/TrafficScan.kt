/*
 * Detects a vehicle ahead in a video clip and measures what the detection costs on the device. run
 * samples one frame every STEP_MS, asks a MediaPipe object detector for vehicles near the image
 * centre, and refines each hit with a second pass on a tighter crop. It turns the per-frame flags
 * into time segments and saves those segments with the normalized boxes as JSON, then returns a
 * Report with timing, CPU, memory, battery and thermal figures. TrafficTestSection downloads the
 * model, starts a run and reads the saved JSON back. TrafficDetectionsDialog replays the clip with
 * the box interpolated over it.
 */
package com.example.pitbox

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject





/**
 * Repère le trafic devant dans une vidéo : toutes les [STEP_MS] ms, EfficientDet-Lite0
 * (MediaPipe, sur CPU ou GPU) cherche un véhicule au centre de l'image.
 *
 * [run] mesure aussi le coût de l'analyse sur cet appareil (temps, charge, mémoire,
 * chauffe, batterie) et le rend dans un [Report].
 */
object TrafficScan {

    /**
     * Units are mixed: videoS, wallS and pausedS are seconds; decodeMs and detectMs are per-frame
     * averages in ms; cores is average busy cores; thermal values are PowerManager status codes;
     * segments are (start, end) in ms of video.
     */
    data class Report(
        val device: String,
        val gpu: Boolean,
        val videoS: Long,
        val frames: Int,
        val wallS: Double,
        val decodeMs: Double,
        val detectMs: Double,
        val cores: Double,
        val nCores: Int,
        val pssMaxMb: Int,
        val tempBefore: Float?,
        val tempAfter: Float?,
        val battBefore: Int?,
        val battAfter: Int?,
        val thermalBefore: Int?,
        val thermalAfter: Int?,
        val segments: List<Pair<Long, Long>>,
        val error: String = "",
        val boxes: List<FloatArray?> = emptyList(), // un cadre par image (resserré), repère image normalisé
        val pausedS: Long = 0,
    ) {
        /**
         * Builds the multi-line summary that run logs, with "?" for any battery or thermal reading
         * that was unavailable.
         */
        fun text(): String = buildString {
            append("Appareil : $device · ${if (gpu) "puce graphique (GPU)" else "processeur (CPU)"}\n")
            if (error.isNotEmpty()) append("Souci : $error\n")
            append("Vidéo : ${videoS / 60} min ${videoS % 60} s · $frames images analysées\n")
            // Real-time factor: analysis seconds per video second, 0 for an empty video so the
            // division is skipped.
            val rtf = if (videoS > 0) wallS / videoS else 0.0
            // rtf × 1200 s gives the seconds needed for 20 min of video, and dividing by 60 gives
            // minutes: for example, 300 s of analysis on a 600 s clip gives 0.5, which becomes
            // 10.0 min.
            append("Durée de l'analyse : ${"%.1f".format(wallS)} s (${"%.1f".format(rtf * 1200 / 60)} min pour 20 min de vidéo)\n")
            append("Par image : lecture ${"%.0f".format(decodeMs)} ms + détection ${"%.0f".format(detectMs)} ms\n")
            // Share of the whole CPU: for example, 1.5 busy cores on 8 gives 19 %.
            append("Processeur : ${"%.1f".format(cores)} cœur(s) occupé(s) sur $nCores " +
                    "(${"%.0f".format(cores / nCores * 100)} %)\n")
            append("Mémoire de PitBox au plus haut : $pssMaxMb Mo\n")
            append("Batterie : ${tempBefore?.let { "%.1f".format(it) } ?: "?"} → " +
                    "${tempAfter?.let { "%.1f".format(it) } ?: "?"} °C · " +
                    "${battBefore ?: "?"} → ${battAfter ?: "?"} %\n")
            append("Chauffe (Android, 0 = rien) : ${thermalBefore ?: "?"} → ${thermalAfter ?: "?"}\n")
            if (pausedS > 0) append("Pauses pour laisser refroidir : $pausedS s\n")
            append("Trafic devant : ${segments.size} passage(s), ${segments.sumOf { it.second - it.first } / 1000} s en tout\n")
            // Only the first 12 segments are listed, while the total above covers all of them.
            segments.take(12).forEach { (a, b) ->
                append("  ${a / 60000}:${"%02d".format(a / 1000 % 60)} → ${b / 60000}:${"%02d".format(b / 1000 % 60)}\n")
            }
        }
    }

    /**
     * Also the spacing between entries in flags and boxes: index k stands for video time k ×
     * STEP_MS, which segments, boxLerp and boxAt all assume.
     */
    const val STEP_MS = 500L          // une analyse toutes les 500 ms
    const val MODEL_URL =
        "https://storage.googleapis.com/mediapipe-models/object_detector/efficientdet_lite0/float32/1/efficientdet_lite0.tflite"

    /**
     * download writes to this path and run reads it, and the settings screen uses its existence to
     * choose which buttons to show.
     */
    fun modelFile(ctx: Context) = File(ctx.filesDir, "models/efficientdet_lite0.tflite")

    /** Vrai si la boîte (repère normalisé) est au centre de l'image et assez grande. */
    fun inFront(cx: Float, cy: Float, w: Float, h: Float): Boolean =
        cx in 0.30f..0.70f && cy in 0.25f..0.85f && w * h >= 0.004f

    /**
     * Détections -> segments (début, fin), en ms. Une seule image manquante ne coupe pas
     * un segment ; les segments plus courts que [minMs] sont écartés.
     */
    fun segments(
        flags: List<Boolean>,
        stepMs: Long = STEP_MS,
        minMs: Long = 2000,    // durée minimale d'un segment
    ): List<Pair<Long, Long>> {
        // start and last are frame indices of the open segment, and -1 means no segment is open.
        val out = ArrayList<Pair<Long, Long>>()
        var start = -1
        var last = -1
        // A single false frame is bridged because the close test needs i − last > 1, so a gap is
        // only closed at its second false frame, and the bridged frame counts toward the length.
        // Example with step 500 and min 2000: T T F T T T F F gives start 0, last 5, length 6 ×
        // 500 = 3000, so the result is (0, 3000).
        for (i in flags.indices) {
            if (flags[i]) {
                if (start < 0) start = i
                last = i
            } else if (start >= 0 && i - last > 1) {
                // The end time is exclusive: last + 1 steps, so one true frame at index 4 would
                // span 2000 to 2500 if it were long enough.
                if ((last - start + 1) * stepMs >= minMs) out += (start * stepMs) to ((last + 1) * stepMs)
                start = -1
            }
        }
        // Closes a segment still open when the list ends. An empty or all-false list returns no
        // segments.
        if (start >= 0 && (last - start + 1) * stepMs >= minMs) out += (start * stepMs) to ((last + 1) * stepMs)
        return out
    }

    /**
     * Zone à découper autour d'une boîte, en pixels : (x, y, largeur, hauteur). La boîte est
     * agrandie de [k], avec au moins [minPx] de côté, et la zone reste dans l'image.
     */
    fun cropAround(
        l: Float, t: Float, r: Float, b: Float,
        w: Int, h: Int, k: Float = 1.6f, minPx: Int = 48,
    ): IntArray {
        val cx = (l + r) / 2
        val cy = (t + b) / 2
        // The crop size is scaled by k, raised to minPx and capped at the image size. That cap
        // keeps w − cw at zero or more, so the coerceIn below always has a valid range.
        val cw = ((r - l) * k).coerceAtLeast(minPx.toFloat()).coerceAtMost(w.toFloat())
        val ch = ((b - t) * k).coerceAtLeast(minPx.toFloat()).coerceAtMost(h.toFloat())
        // The crop is centred on the box and then shifted back inside the image. Example: box
        // 100,50,140,80 in a 320×180 frame gives cw 64 and ch 48, so x = 120 − 32 = 88 and y = 65
        // − 24 = 41.
        val x = (cx - cw / 2).coerceIn(0f, w - cw).toInt()
        val y = (cy - ch / 2).coerceIn(0f, h - ch).toInt()
        // Truncating to Int can leave x + width past w by rounding, so width and height are
        // clipped once more; the example above returns 88, 41, 64, 48.
        return intArrayOf(x, y, minOf(cw.toInt(), w - x), minOf(ch.toInt(), h - y))
    }

    /**
     * Le passage 2 est accepté seulement s'il reste du même objet : surface comparable et
     * centre encore dans la première boîte. Un doute reprend simplement le cadre large.
     */
    fun refinedOk(first: FloatArray, refined: FloatArray): Boolean {
        // Both arrays are [left, top, right, bottom] in the same pixel frame; run shifts refined
        // boxes by the crop offset before calling this.
        val a0 = (first[2] - first[0]) * (first[3] - first[1])
        val a1 = (refined[2] - refined[0]) * (refined[3] - refined[1])
        // The refined area must be between 25 % and 115 % of the first. For example, a first box
        // of 100×100 (area 10000) and a refined box of 60×80 (area 4800) gives a ratio of 0.48,
        // which passes; any empty or inverted box fails.
        if (a0 <= 0f || a1 <= 0f || a1 > 1.15f * a0 || a1 < 0.25f * a0) return false
        val cx = (refined[0] + refined[2]) / 2
        val cy = (refined[1] + refined[3]) / 2
        // For that 0..100 first box, a refined box spanning 20..80 × 10..90 has its centre at (50,
        // 50), so it is accepted.
        return cx in first[0]..first[2] && cy in first[1]..first[3]
    }

    /**
     * La boîte à [ms], interpolée entre les deux analyses voisines ; la boîte seule si la
     * suivante manque, null s'il n'y a rien à [ms].
     */
    fun boxLerp(boxes: List<FloatArray?>, ms: Long, stepMs: Long = STEP_MS): FloatArray? {
        if (ms < 0) return null
        // k is the analysis at or before ms. If boxes[k] is null, the result is null even when the
        // next analysis has a box, so a box never appears ahead of its first detection.
        val k = (ms / stepMs).toInt()
        val a = boxes.getOrNull(k) ?: return null
        val b = boxes.getOrNull(k + 1) ?: return a
        // f is the fraction of the step already elapsed. For example, ms 1250 with step 500 gives
        // k 2 and f 0.5, which is halfway between boxes[2] and boxes[3].
        val f = (ms - k * stepMs) / stepMs.toFloat()
        return FloatArray(4) { i -> a[i] + (b[i] - a[i]) * f }
    }

    /** La boîte de l'analyse à [ms], ou null s'il n'y a rien. */
    fun boxAt(boxes: List<FloatArray?>, ms: Long, stepMs: Long = STEP_MS): FloatArray? {
        if (ms < 0) return null
        // No interpolation: the dialog uses this for the on-screen label, so the label follows the
        // actual analyses while the drawn box moves smoothly.
        return boxes.getOrNull((ms / stepMs).toInt())
    }

    /**
     * Minutes are not wrapped into hours: 3 725 000 ms gives "62:05".
     */
    fun mmss(ms: Long) = "${ms / 60000}:${"%02d".format(ms / 1000 % 60)}"

    // --- résultats ---

    fun toJson(segs: List<Pair<Long, Long>>, boxes: List<FloatArray?>) = JSONObject()
        .put("step", STEP_MS)
        .put("segs", JSONArray().also { a -> segs.forEach { a.put(JSONArray().put(it.first).put(it.second)) } })
        .put("boxes", JSONArray().also { ja ->
            boxes.forEach { b ->
                if (b == null) ja.put(JSONObject.NULL)
                else ja.put(JSONArray().also { r -> b.forEach { v -> r.put(Math.round(v * 1000) / 1000.0) } })
            }
        })
        .toString()

    /**
     * Reads the JSON written by toJson, in which each box value was rounded to three decimals
     * (0.12345 is stored as 0.123). A JSON null box becomes a null entry, so indices stay aligned
     * with time. The stored step is not read, and any malformed input returns null instead of
     * throwing.
     */
    fun fromJson(js: String): Pair<List<Pair<Long, Long>>, List<FloatArray?>>? = runCatching {
        val o = JSONObject(js)
        val s = o.getJSONArray("segs")
        val b = o.getJSONArray("boxes")
        Pair(
            (0 until s.length()).map { s.getJSONArray(it).let { a -> a.getLong(0) to a.getLong(1) } },
            (0 until b.length()).map { b.optJSONArray(it)?.let { a -> FloatArray(4) { i -> a.getDouble(i).toFloat() } } },
        )
    }.getOrNull()

    /** Là où le résultat de l'analyse d'une vidéo est écrit. */
    fun resultFile(ctx: Context, uri: Uri) =
        File(ctx.filesDir, "traffic").apply { mkdirs() }
            .resolve("${uri.toString().hashCode().toUInt().toString(16)}.json")

    // --- téléchargement ---

    fun download(ctx: Context, onProgress: (Float) -> Unit): Boolean = runCatching {
        // The file name used by resultFile is the URI string's hash as unsigned hex, so a negative
        // hash such as -1 gives "ffffffff". The same URI therefore always maps to the same result
        // file.
        val out = modelFile(ctx)
        out.parentFile?.mkdirs()
        // Bytes go to a .part file and are renamed only after the stream ends, so an interrupted
        // download never leaves a file at the model path that exists() would accept.
        val tmp = File(out.path + ".part")
        OkHttpClient().newCall(Request.Builder().url(ServerAddress.of(MODEL_URL)).build()).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            val body = resp.body ?: error("vide")
            // contentLength() can be unknown, and clamping it to 1 avoids dividing by zero in the
            // progress fraction.
            val total = body.contentLength().coerceAtLeast(1)
            var got = 0L
            body.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        got += n
                        // Progress is reported after every buffer of up to 64 KiB, on the
                        // downloading thread.
                        onProgress(got.toFloat() / total)
                    }
                }
            }
        }
        // The result is whatever renameTo returns. Any exception (HTTP error, empty body, I/O) is
        // logged and turns into false.
        val renamed = tmp.renameTo(out)
        RunLog.i("trafic", "Modèle de détection téléchargé (${out.length() / 1_000_000} Mo)")
        renamed
    }.onFailure { RunLog.w("trafic", "Modèle de détection non téléchargé : ${it.javaClass.simpleName} ${it.message ?: ""}") }
        .getOrDefault(false)

    // --- l'essai ---

    private fun battery(ctx: Context): Pair<Float?, Int?> {
        // With a null receiver, registerReceiver only returns the last sticky battery broadcast
        // and registers nothing. If that broadcast is missing, both values are null.
        val i = ctx.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null to null
        // The extra is in tenths of a degree, so 312 becomes 31.2 °C; a missing extra gives null.
        val t = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.div(10f)
        val l = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val s = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // The level is scaled to percent against EXTRA_SCALE: level 45 on scale 50 gives 90. The
        // scale is clamped to at least 1 so a zero scale cannot divide by zero.
        return t to (if (l >= 0) l * 100 / s.coerceAtLeast(1) else null)
    }

    /**
     * Returns PowerManager's thermal status, where higher means hotter and 0 means no throttling;
     * it is null when the service is unavailable.
     */
    private fun thermal(ctx: Context): Int? =
        ctx.getSystemService(PowerManager::class.java)?.currentThermalStatus

    /**
     * Compared only with the first (top) category of each detection, so a vehicle ranked second by
     * the model is ignored.
     */
    val VEHICLES = setOf("car", "truck", "bus", "motorcycle")

    /**
     * This call blocks: it decodes and detects on the calling thread and can sleep for minutes
     * when the phone is hot. Before and after readings bracket the scan so the Report can show the
     * change.
     */
    fun run(ctx: Context, uri: Uri, gpu: Boolean, onProgress: (Float) -> Unit): Report {
        val device = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
        val nCores = Runtime.getRuntime().availableProcessors()

        // The duration comes from container metadata; if it fails, videoMs is 0, no frame is
        // scanned and the Report shows zero frames.
        val videoMs = runCatching {
            MediaMetadataRetriever().use { mmr ->
                mmr.setDataSource(ctx, uri)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
            }
        }.getOrNull() ?: 0L

        val (tempBefore, battBefore) = battery(ctx)
        val thermalBefore = thermal(ctx)

        val model = modelFile(ctx)
        // The early exits go through fail, so the caller always gets a Report and never an
        // exception for these two cases.
        if (!model.exists()) {
            return fail(device, gpu, videoMs, nCores, tempBefore, battBefore, thermalBefore, "modèle absent")
        }

        // Score threshold 0.40 and at most 8 results per image; IMAGE mode treats each frame
        // independently, so frames can be fetched in any order.
        val detector = try {
            // Le modèle est passé à MediaPipe dans un buffer direct, dans l'ordre natif.
            val bytes = model.readBytes()
            // The buffer is rewound after put so MediaPipe reads the model from position 0.
            val buf = java.nio.ByteBuffer.allocateDirect(bytes.size)
                .order(java.nio.ByteOrder.nativeOrder()).put(bytes).apply { rewind() }
            ObjectDetector.createFromOptions(ctx, ObjectDetector.ObjectDetectorOptions.builder()
                .setBaseOptions(BaseOptions.builder()
                    .setModelAssetBuffer(buf)
                    .setDelegate(if (gpu) Delegate.GPU else Delegate.CPU).build())
                .setRunningMode(RunningMode.IMAGE)
                .setScoreThreshold(0.40f)
                .setMaxResults(8)
                .build())
        } catch (t: Throwable) {
            RunLog.w("trafic", "Détecteur impossible (${if (gpu) "GPU" else "CPU"}) : ${t.javaClass.simpleName} ${t.message ?: ""}")
            return fail(device, gpu, videoMs, nCores, tempBefore, battBefore, thermalBefore,
                "détecteur impossible sur ${if (gpu) "la puce graphique" else "le processeur"} (${t.javaClass.simpleName})")
        }

        // The frame source is closed in the finally block below.
        val frames = PipFrames(ctx, uri, 320)
        val flags = ArrayList<Boolean>()
        val boxes = ArrayList<FloatArray?>()        // un cadre par image, repère image normalisé
        var decodeNs = 0L
        var detectNs = 0L
        var pausedMs = 0L
        var refinedCount = 0
        var pssMax = 0L
        // Wall and CPU clocks start before the loop, so any thermal pauses count in wallS and
        // lower the cores figure.
        val wall0 = SystemClock.elapsedRealtime()
        val cpu0 = android.os.Process.getElapsedCpuTime()

        try {
            // One analysis per full step: a 61 200 ms clip gives 122 frames at times 0 to 60 500
            // ms.
            val n = (videoMs / STEP_MS).toInt()
            for (k in 0 until n) {
                val t0 = SystemClock.elapsedRealtime()
                // The requested time is k × STEP_MS × 1000, so k = 3 asks for 1 500 000. A null
                // frame ends the scan early, leaving flags shorter than n.
                val bm = frames.at(k * STEP_MS * 1000L) ?: break
                // on redresse l'image selon la rotation indiquée par PipFrames
                val up = if (frames.rotation == 0) bm else bm.let {
                    Bitmap.createBitmap(it, 0, 0, it.width, it.height,
                        android.graphics.Matrix().apply { postRotate(frames.rotation.toFloat()) }, false)
                }
                // Frame fetch and rotation count as decode time, and the detector call alone
                // counts as detect time. Both sums are in milliseconds.
                val t1 = SystemClock.elapsedRealtime()
                val res = detector.detect(BitmapImageBuilder(up).build())
                val t2 = SystemClock.elapsedRealtime()
                decodeNs += t1 - t0
                detectNs += t2 - t1

                // On garde le plus grand véhicule situé devant.
                val sx = up.width.toFloat(); val sy = up.height.toFloat()
                // Only the largest vehicle that inFront accepts is kept. inFront takes its centre
                // and size as fractions of the frame; other vehicles in the frame do not affect
                // the flag.
                val hit = res.detections().filter {
                    it.boundingBox().let { b ->
                        it.categories().firstOrNull()?.categoryName() in VEHICLES &&
                            inFront(b.centerX() / sx, b.centerY() / sy, b.width() / sx, b.height() / sy)
                    }
                }
                    .maxByOrNull { it.boundingBox().let { b -> b.width() * b.height() } }
                // flags and boxes each gain exactly one entry per loop pass, so index k in both
                // refers to the same frame time.
                flags += hit != null
                // First-pass box in frame pixels, null when no vehicle is ahead.
                var boxNorm = hit?.boundingBox()?.let { floatArrayOf(it.left, it.top, it.right, it.bottom) }

                // Second passage : on relance la détection sur une tuile resserrée autour de la
                // boîte. Si la tuile est trop petite, en cas d'erreur ou sans boîte valable, on
                // garde celle du premier passage.
                boxNorm?.let { first ->
                    runCatching {
                        // The tile is 1.6 times the first box and at least 48 px per side, taken
                        // from the upright frame.
                        val c = cropAround(first[0], first[1], first[2], first[3], up.width, up.height)
                        // Below 16 px on a side the second pass is skipped and the first box
                        // stays.
                        if (c[2] < 16 || c[3] < 16) return@runCatching
                        // The crop's detections are shifted back by the crop offset into frame
                        // pixels and filtered by refinedOk. The largest survivor replaces the
                        // first box. The second pass does not reapply inFront, and when nothing
                        // survives, boxNorm keeps the first box.
                        boxNorm = detector.detect(BitmapImageBuilder(
                            Bitmap.createBitmap(up, c[0], c[1], c[2], c[3])).build())
                            .detections().filter { it.categories().firstOrNull()?.categoryName() in VEHICLES }
                            .map { det -> det.boundingBox().let { b ->
                                floatArrayOf(b.left + c[0], b.top + c[1], b.right + c[0], b.bottom + c[1])
                            } }
                            .filter { r -> refinedOk(first, r) }
                            .maxByOrNull { r -> (r[2] - r[0]) * (r[3] - r[1]) }
                            ?.also { refinedCount++ } ?: return@runCatching
                    }
                }
                // Boîte ramenée au repère normalisé de l'image
                boxes += boxNorm?.let { b -> floatArrayOf(b[0] / sx, b[1] / sy, b[2] / sx, b[3] / sy) }

                // Téléphone trop chaud : pause jusqu'à ce qu'il refroidisse, 10 min au plus
                if (k % 20 == 0) {
                    // Checked on every 20th frame only, which is every 10 s of video. A missing
                    // status reads as 0 and never pauses.
                    val th = thermal(ctx) ?: 0
                    if (th >= PowerManager.THERMAL_STATUS_SEVERE) {
                        RunLog.i("trafic", "Téléphone chaud : analyse en pause")
                        val p0 = SystemClock.elapsedRealtime()
                        // The pause starts at SEVERE but lasts until the status falls below
                        // MODERATE, polling every 15 s and giving up after 10 minutes.
                        while ((thermal(ctx) ?: 0) >= PowerManager.THERMAL_STATUS_MODERATE
                            && SystemClock.elapsedRealtime() - p0 < 10 * 60_000) Thread.sleep(15_000)
                        pausedMs += SystemClock.elapsedRealtime() - p0
                    }
                }

                // PSS and progress are sampled on the same every-20th-frame schedule, so short
                // peaks between samples are not seen. Progress goes from 0 toward (n − 1)/n and
                // does not reach 1 here.
                if (k % 20 == 0) {
                    // getPss reports kilobytes, and the Report divides by 1024 to give MB.
                    pssMax = maxOf(pssMax, android.os.Debug.getPss())
                    onProgress(k / n.coerceAtLeast(1).toFloat())
                }
            }
        } finally {
            // Runs even when a frame, rotation or detection throws. The exception still leaves run
            // after both resources are closed.
            frames.close()
            // Wrapped so a failing close does not replace an exception already propagating.
            runCatching { detector.close() }
        }

        // Both clocks are in ms, so cores = cpu / wall: 90 000 ms of CPU over 60 000 ms of wall
        // time gives 1.5.
        val wall = SystemClock.elapsedRealtime() - wall0
        val cpu = android.os.Process.getElapsedCpuTime() - cpu0

        val (tempAfter, battAfter) = battery(ctx)
        val thermalAfter = thermal(ctx)

        // Clamped to 1 so a zero-frame run gives averages of 0 instead of NaN.
        val nFrames = flags.size.coerceAtLeast(1)
        val report = Report(
            device = device,
            gpu = gpu,
            videoS = videoMs / 1000,
            frames = flags.size,
            wallS = wall / 1000.0,
            decodeMs = decodeNs.toDouble() / nFrames,
            detectMs = detectNs.toDouble() / nFrames,
            cores = cpu.toDouble() / wall.coerceAtLeast(1),
            nCores = nCores,
            pssMaxMb = (pssMax / 1024).toInt(),
            tempBefore = tempBefore, tempAfter = tempAfter,
            battBefore = battBefore, battAfter = battAfter,
            thermalBefore = thermalBefore, thermalAfter = thermalAfter,
            segments = segments(flags),
            boxes = boxes,
            pausedS = pausedMs / 1000,
        )
        RunLog.i("trafic", "Cadres resserrés : $refinedCount sur ${boxes.count { it != null }}")
        // The JSON lands in resultFile for this URI and is what TrafficTestSection re-reads. A
        // write failure is ignored and the Report is still returned.
        runCatching { resultFile(ctx, uri).writeText(toJson(report.segments, boxes)) }
        RunLog.i("trafic", "Essai trafic :\n${report.text()}")
        return report
    }

    /**
     * Used before any frame is scanned: the before readings are repeated as after, and all counts
     * and timings are zero.
     */
    private fun fail(device: String, gpu: Boolean, videoMs: Long, nCores: Int,
                     tb: Float?, bb: Int?, th: Int?, e: String) =
        Report(device, gpu, videoMs / 1000, 0, 0.0, 0.0, 0.0, 0.0, nCores, 0,
            tb, tb, bb, bb, th, th, emptyList(), error = e)
}

/** Settings section: download the detector model, run it on the current clip, show the result. */
@Composable
fun TrafficTestSection(uri: Uri?) {
    // Settings block that fetches the detector model, starts a CPU or GPU scan of the current
    // clip, prints the output, and opens the detections viewer from the saved result.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are kept as MutableState objects, not only as delegated vars, because
    // checkModel and runTrafficScan receive and update them directly. A non-null busy is the
    // progress fraction of the running job.
    val busyState = remember { mutableStateOf<Float?>(null) }
    var busy by busyState
    val outState = remember { mutableStateOf("") }
    var out by outState
    val hasModelState = remember { mutableStateOf(TrafficScan.modelFile(ctx).exists()) }
    val hasModel by hasModelState

    Text(stringResource(R.string.trf_title), fontWeight = FontWeight.SemiBold)
    HintText(stringResource(R.string.trf_hint))
    // busy is read once into p so the progress bar and the buttons' last argument use the same
    // snapshot in this composition.
    val p = busy
    if (p != null) {
        LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
    }
    if (!hasModel) {
        PSecondaryButton(
            stringResource(R.string.trf_download),
            {
                busy = 0f
                out = ""
                scope.launch {
                    // The download clears busy, so the buttons come back, and says whether the
                    // model is now on disk; a failure is told in the output.
                    checkModel(ctx, busyState, hasModelState, outState)
                }
            },
            Modifier.fillMaxWidth(),
            p == null,
        )
    } else if (uri != null) {
        // The CPU button comes first, then the GPU button. Both reset busy and the output before
        // launching.
        for (gpu in listOf(false, true)) {
            PSecondaryButton(
                stringResource(if (gpu) R.string.trf_run_gpu else R.string.trf_run_cpu),
                {
                    busy = 0f
                    out = ""
                    scope.launch {
                        // The scan writes its report to the output.
                        try {
                            runTrafficScan(ctx, uri, gpu, busyState, outState)
                        } catch (e: Exception) {
                            out = e.message.orEmpty()
                        }
                        // Cleared after success or a caught exception, which ends the progress
                        // bar.
                        busy = null
                    }
                },
                Modifier.fillMaxWidth(),
                p == null,
            )
        }
    }
    if (out.isNotEmpty()) {
        Text(out, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    }
    // Re-read the cached result whenever the clip or the last run's output changes.
    val res = remember(uri, out) {
        // The result is cached in remember and re-read only when uri or the output text changes,
        // so a finished run, which sets the output, makes the new JSON visible. A missing or
        // unreadable file gives null.
        if (uri != null) {
            TrafficScan.resultFile(ctx, uri).takeIf { it.exists() }
                ?.let { TrafficScan.fromJson(it.readText()) }
        } else {
            null
        }
    }
    var show by remember { mutableStateOf(false) }
    // The button shows the segment count and receives res.first.isNotEmpty() as its last argument,
    // so a result with no segments does not open the viewer.
    if (res != null && uri != null) {
        PSecondaryButton(
            stringResource(R.string.trf_detections, res.first.size),
            { show = true },
            Modifier.fillMaxWidth(),
            res.first.isNotEmpty(),
        )
        if (show) {
            TrafficDetectionsDialog(uri, res.first, res.second, onClose = { show = false })
        }
    }
}

/** Full-screen player over the clip with the detection box drawn on top and one chip per segment. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TrafficDetectionsDialog(
    uri: Uri,
    segs: List<Pair<Long, Long>>,
    boxes: List<FloatArray?>,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // The player is built once for the dialog's lifetime on the application context and released
    // in onDispose below.
    val player = remember { ExoPlayer.Builder(ctx.applicationContext).build() }
    // Starts at 16:9 and follows the video's reported size. Zero sizes are ignored so the aspect
    // ratio never divides by zero.
    var ratio by remember { mutableStateOf(16f / 9f) }
    var pos by remember { mutableStateOf(0L) }
    var cur by remember { mutableStateOf(-1) }

    // The listener is attached and the media prepared when the dialog enters composition. Playback
    // starts only when a segment chip is pressed.
    DisposableEffect(player) {
        val l = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    ratio = videoSize.width.toFloat() / videoSize.height
                }
            }
        }
        player.addListener(l)
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        // The listener is removed before release so no size callback reaches state after disposal.
        onDispose {
            player.removeListener(l)
            player.release()
        }
    }
    // Track the playback position once per frame.
    LaunchedEffect(Unit) {
        // Polls the position after each frame until the dialog leaves composition, which cancels
        // this loop. Polling is needed because the position is not observable state.
        while (true) {
            withFrameMillis { }
            pos = player.currentPosition
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.trf_det_title, segs.size),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    TextButton(onClick = onClose) { Text("\u2715") }
                }
                // The box takes the video's aspect ratio, so normalized box coordinates scaled by
                // the canvas size land on the matching video pixels.
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(ratio)
                        .background(Color.Black)
                ) {
                    // The player renders into this SurfaceView, and onRelease detaches it so the
                    // player does not keep a released surface.
                    AndroidView(
                        factory = { c ->
                            val view = SurfaceView(c)
                            player.setVideoSurfaceView(view)
                            view
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { v -> player.clearVideoSurfaceView(v) },
                    )
                    // Recomputed on every position update. It is null before the first detection,
                    // when the current analysis has no box, or for negative positions.
                    val b = TrafficScan.boxLerp(boxes, pos)
                    Canvas(Modifier.fillMaxSize()) {
                        // Box is normalized [x1, y1, x2, y2].
                        if (b != null) {
                            drawRect(
                                Color(0xFFFFC107),
                                topLeft = Offset(b[0] * size.width, b[1] * size.height),
                                size = Size((b[2] - b[0]) * size.width, (b[3] - b[1]) * size.height),
                                style = Stroke(5f),
                            )
                        }
                    }
                }
                // The label uses boxAt, not boxLerp, so it only reports a car when the analysis at
                // this step actually found one.
                Text(
                    TrafficScan.mmss(pos) +
                        if (TrafficScan.boxAt(boxes, pos) != null) {
                            "  \u00b7  " + stringResource(R.string.trf_det_car)
                        } else {
                            ""
                        },
                    fontFamily = FontFamily.Monospace,
                )
                HintText(stringResource(R.string.trf_det_hint))
                FlowRow(
                    Modifier.verticalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Selecting a chip marks it current and seeks to one second before the segment
                    // start, clamped at 0: a segment at 500 ms starts playback at 0.
                    segs.forEachIndexed { i, (a, e) ->
                        FilterChip(
                            selected = i == cur,
                            onClick = {
                                cur = i
                                // Start a second before the segment, clamped to the clip start.
                                player.seekTo((a - 1000L).coerceAtLeast(0L))
                                player.play()
                            },
                            label = {
                                Text(TrafficScan.mmss(a) + " \u2192 " + TrafficScan.mmss(e), maxLines = 1)
                            },
                        )
                    }
                }
            }
        }
    }
}
