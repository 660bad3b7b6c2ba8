/*
 * Turns taps on the editor canvas into grid cells and edits the shared tile states. A tap on a
 * tile toggles its selection, and a tap on an empty non-road cell either moves the selected tile
 * there or records the cell in addAt.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.floor

internal class TileEditorTapHandler(
    private val grid: DashTiles.Grid,
    private val ctx: Context,
    private val msg: MutableState<String?>,
    private val tiles: MutableState<List<DashTiles.Tile>>,
    private val sel: MutableState<Int>,
    private val addAt: MutableState<Pair<Int, Int>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { off ->
            val cw = (1f - grid.pad * 2) / grid.c
            val ch = (1f - grid.pad * 2) / grid.r
            // floor turns taps inside the left or top pad into -1, so the range check below
            // rejects them.
            val cc = floor((off.x / size.width - grid.pad) / cw).toInt()
            val cr = floor((off.y / size.height - grid.pad) / ch).toInt()
            if (cc in 0 until grid.c && cr in 0 until grid.r && !DashTiles.isRoad(grid, cc, cr)) {
                msg.value = null
                val hit = DashTiles.at(tiles.value, cc, cr)
                if (hit >= 0) {
                    // Tapping the already selected tile clears the selection to -1.
                    sel.value = if (sel.value == hit) -1 else hit
                    addAt.value = null
                } else if (sel.value >= 0) {
                    val moved = DashTiles.move(grid, tiles.value, sel.value, cc, cr)
                    if (moved != null) tiles.value = moved
                    else msg.value = ctx.getString(R.string.tiles_cant_move)
                } else {
                    addAt.value = cc to cr
                }
            }
        }
    }
}
