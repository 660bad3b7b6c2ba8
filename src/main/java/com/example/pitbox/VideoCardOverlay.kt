/*
 * Builds the overlay bitmap for each video frame. Each call flips to the other of two shared
 * buffers and clears it. It draws the focus lens frame underneath, but only when both start
 * anchors are positive. It then draws the HUD telemetry and driving tips on top.
 */
package com.example.pitbox

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.media3.effect.BitmapOverlay
import kotlin.jvm.internal.Ref

// Overlay desenhado POR CIMA do vídeo a cada quadro, alternando entre dois buffers.
private class VideoCardOverlay(
    private val flip: Ref.IntRef, private val bufs: Array<android.graphics.Bitmap>, private val pip: PipFrames?,
    private val mainStart: Long, private val pipStart: Long, private val clipStart: Long, private val pipIt: HudItem?,
    private val items: List<HudItem>, private val hs: HudSession, private val startMs: Long,
    private val labels: HudLabels, private val drive: List<DriveTips.Window>, private val tips: List<String>
) : BitmapOverlay() {
    override fun getBitmap(presentationTimeUs: Long): android.graphics.Bitmap {
        // Toggles the shared index between 0 and 1, so consecutive frames alternate between
        // bufs[0] and bufs[1].
        flip.element = 1 - flip.element
        val b = bufs[flip.element]
        b.eraseColor(Color.TRANSPARENT)
        // 1) Lente 2 EMBAIXO.
        if (pip != null && mainStart > 0 && pipStart > 0) {
            // Presentation time is in microseconds, so dividing by 1000 gives ms; for example,
            // 2,500,000 µs becomes 2500 ms after clipStart.
            val pt = PipPlace.pipUs(clipStart + presentationTimeUs / 1000, mainStart, pipStart)
            // The lens frame is drawn only if a frame exists at that time and pipIt is non-null.
            pip.at(pt)?.let { frame -> pipIt?.let { pip.drawItem(Canvas(b), frame, HudRender.box(it, b.width, b.height), it) } }
        }
        // 2) Overlay (telemetria da foco) POR CIMA.
        HudRender.draw(Canvas(b), b.width, b.height, items, HudData.frame(hs, startMs + clipStart + presentationTimeUs / 1000), hs, labels,
            VideoCardSupport.tipsAt(drive, tips, startMs + clipStart + presentationTimeUs / 1000))
        // This buffer is cleared and redrawn two calls later.
        return b
    }
}
