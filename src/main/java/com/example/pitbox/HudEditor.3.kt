package com.example.pitbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize

// ---------- helpers ----------

fun DrawScope.drawHud(
  lines: Pair<List<Float>,List<Float>>,
  bgDelegate: MutableState<Bitmap?>,
  guideDelegate: MutableState<String>,
  itemsDelegate: MutableState<List<HudItem>>,
  pipBgDelegate: MutableState<Bitmap?>,
  namesDelegate: MutableState<Pair<String, String>?>,
  hsDelegate: MutableState<HudSession?>,
  trackSession: TrackSession,
  frame: HudFrame,
  labels: HudLabels,
  ctx: Context,
  selDelegate: MutableState<String>,
  hiddenLabel: String
) {
  // The background is drawn first and stretched to the full canvas, so a bitmap with a different
  // aspect ratio is distorted.
  val bgBitmap = getBackground(bgDelegate)
  if (bgBitmap != null) {
    drawImage(
      image = bgBitmap.asImageBitmap(),
      dstSize = IntSize(size.width.toInt(), size.height.toInt())
    )
  }
  val (wide, tall) = lines
  // Guide positions are fractions of the canvas. For example, 0.5 on a 1080-wide canvas gives x =
  // 540. Lines are 3 px in "guides" mode and 1.5 px otherwise.
  wide.forEach { f -> drawLine(Color(0x8800E5FF),
    Offset(size.width*f,0f), Offset(size.width*f,size.height), if (getGuide(guideDelegate) == "guides") 3f else 1.5f) }
  tall.forEach { f -> drawLine(Color(0x8800E5FF),
    Offset(0f,size.height*f), Offset(size.width,size.height*f), if (getGuide(guideDelegate) == "guides") 3f else 1.5f) }

  // PIP media drawn into its box, or a translucent placeholder when there is none.
  val pipBox = getItems(itemsDelegate).find { it.id=="pip" && it.on }
  if (pipBox != null) {
    val r = HudRender.box(pipBox, size.width, size.height)
    drawContext.canvas.apply {
      val pip = getPipBackground(pipBgDelegate)
      if (pip != null) {
        PipPlace.drawCropped(nativeCanvas, pip, r, pipBox)
      } else {
        nativeCanvas.drawRect(r, Paint().apply { color = 0x66FFFFFF })
      }
    }
  }

  // Driver and car names; blank ones fall back to the saved driver name and the day's car.
  val names = getNames(namesDelegate)
  if (names != null) {
    // This runs on every draw and writes into the session before HudRender.draw reads it, so the
    // panels show these names in the same frame. Nothing changes while names is null.
    getHudSession(hsDelegate)?.driver = if (names.first.isBlank()) Prefs.driverName else names.first
    getHudSession(hsDelegate)?.car = names.second.ifBlank {
      HudText.garageCar(Repo.day(trackSession.dayId)?.let { Repo.car(it.carId) })
    }
  }

  // The HUD panels, drawn by the shared renderer with a sample watermark.
  drawContext.canvas.apply {
    HudRender.draw(
      nativeCanvas,
      size.width, size.height,
      getItems(itemsDelegate), frame, getHudSession(hsDelegate), labels,
      listOf(ctx.getString(R.string.hud_tip_sample))
    )
  }

  // Selection box
  val selected = getItems(itemsDelegate).find { it.id == getSelected(selDelegate) }
  // The selection is drawn last so it stays on top of the panels.
  if (selected != null) {
    val sr = HudRender.box(selected, size.width, size.height)
    // Hidden items get a dashed outline, 14 on and 10 off, plus a label.
    drawRect(Color(0xFFFFC107), Offset(sr.left,sr.top), Size(sr.width(), sr.height()),
      style = Stroke(4f, pathEffect = if (!selected.on) PathEffect.dashPathEffect(floatArrayOf(14f,10f)) else null))
    if (!selected.on) drawContext.canvas.nativeCanvas.drawText(hiddenLabel, sr.left+8f, sr.top+34f,
      Paint().apply { color=0xFFFFC107.toInt(); textSize=30f; isAntiAlias=true; isFakeBoldText=true })
  }
}

// ---------- design actions ----------

fun HudEdit.Undo<List<HudItem>>.undoHudEdit(
  itemsDelegate: MutableState<List<HudItem>>,
  undoNDelegate: MutableState<Int>
) {
  // restore the previous items, then refresh the undo count
  pop()?.let { setItems(itemsDelegate, it) }
  // The count is read after pop, so it matches the entries left. It is refreshed even when the
  // stack was empty and nothing was restored.
  setUndoCount(undoNDelegate, size)
}

fun HudGuide.toggleSmallGuide(smallDelegate: MutableState<Boolean>) {
  setSmall(smallDelegate, !getSmall(smallDelegate))
  // The flipped value is read back and passed on, so the guide gets the same value the state now
  // holds.
  setSmall(getSmall(smallDelegate))
}

// ---------- ui pieces ----------

@Composable
fun FlowRowScope.HudCategoryChips(catsDelegate: MutableState<Set<String>>) {
  HudCats.ALL.forEach { c ->
    val sel = c in getCategories(catsDelegate)
    FilterChip(selected = sel,
      onClick = { toggleCategory(c, catsDelegate) },
      label = { HudCategoryChip(c) })
  }
}

fun toggleCategory(c: String, catsDelegate: MutableState<Set<String>>) {
  setCategories(catsDelegate, if (c in getCategories(catsDelegate)) {
    getCategories(catsDelegate) - c
  } else {
    getCategories(catsDelegate) + c
  })
}

@Composable
fun HudCategoryChip(cat: String) {
  Text(stringResource(HudCats.label(cat)))
}
