/*
 * Ties a decoder to a surface's lifetime: it starts when the surface is created and stops when the
 * surface is destroyed.
 */
package com.example.pitbox

import android.view.SurfaceHolder

class GoProSurfaceCallback(private val decoder: GoProDecoder) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) { decoder.start(holder.surface) }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { decoder.stop() }
}
