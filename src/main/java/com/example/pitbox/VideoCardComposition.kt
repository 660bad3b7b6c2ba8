package com.example.pitbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.transformer.Composition

// Composição de saída: vídeo com o HUD desenhado por quadro, velocidade por trecho e intro
// opcional.
internal fun videoCardComposition(
    ctx: Context, u: Uri, hs: HudSession,
    startMs: Long, w: Int, h: Int,
    defaultTexts: Map<String, String>,
    pieces: List<Pair<Long, Long>>, fade: Boolean,
    bufs: Array<android.graphics.Bitmap>,
    introOn: MutableState<Boolean>,
    introItems: MutableState<List<HudItem>>,
    introTexts: MutableState<Map<String, String>?>,
    seqs: List<SlowMo.Seq>,
    pip: PipFrames?,                // Lente 2 já extraída; null = sem PiP
    mainStart: Long,                // âncora da lente 1
    pipStart: Long,                 // âncora da lente de foco
    pipIt: HudItem?,
    items: List<HudItem>, labels: HudLabels, drive: List<DriveTips.Window>, tips: List<String>
): Composition {
    // A INTRO usa 1 FRAME do vídeo como fundo — só extrai o frame quando a intro está ligada.
    // Frame no meio da 1ª volta.
    val bg = if (introOn.value) {
        val lap = VideoCut.lapWindow(hs, startMs)
        // Midpoint of the lap window; with no lap found this stays null and is passed on as null.
        val atUs = lap?.let { (it.first + it.second) / 2 }
        IntroRender.frameOf(ctx, u, atUs)
    } else null
    val introBmp = if (introOn.value) {
        // Edited texts replace the defaults wholesale rather than merging; i_count is dropped
        // either way.
        val txt = (introTexts.value ?: defaultTexts).minus("i_count")
        IntroRender.bitmap(w, h, introItems.value, txt, hs, bg)
    } else null
    // Recycled only after the intro bitmap is built, since bg is its background source.
    bg?.recycle()
    return Montage.composition(
        ctx, u, w, h, pieces, fade,
        introBmp, bufs,
        null,
        { t -> videoCardSpeed(seqs, startMs + t) },
        { a, rel, b ->
            b.eraseColor(Color.TRANSPARENT)
            // 1) Lente 2 EMBAIXO.
            // 2) Overlay (telemetria da foco) POR CIMA.
            val contentMs = startMs + a + rel
            // PiP is drawn only when a focus-lens frame source exists and both anchors are
            // positive.
            if (pip != null && mainStart > 0 && pipStart > 0) {
                // Uses a + rel without startMs, unlike contentMs, which also adds startMs.
                val pt = PipPlace.pipUs(a + rel, mainStart, pipStart)
                pip.at(pt)?.let { frame -> pipIt?.let { pip.drawItem(Canvas(b), frame, HudRender.box(it, b.width, b.height), it) } }
            }
            // Drawn after the PiP so telemetry stays on top of the second lens.
            HudRender.draw(Canvas(b), b.width, b.height, items, HudData.frame(hs, contentMs), hs, labels,
                VideoCardSupport.tipsAt(drive, tips, contentMs))
        })
}
