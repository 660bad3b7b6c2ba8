/*
 * Draws a car icon at a point, rotated to a heading and scaled by a unit size, and offers a picker
 * for choosing which shape to use. CarMarker lists the shape kinds, maps unknown ones to DEFAULT,
 * and turns two successive points into the angle that drawCarMarker takes. When Prefs.car3d is on,
 * drawCarMarker first tries a pre-rendered image from Car3D. Otherwise it draws a dot for "puce"
 * or unknown kinds, or flat shapes built by the small private helpers in a rotated, scaled local
 * space. CarShapeChoice previews each kind through drawCarMarker and stores the tapped one in
 * Prefs.carShape.
 */
package com.example.pitbox

import androidx.compose.ui.geometry.Offset
import kotlin.math.atan2
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Kinds of car marker icon; an unknown kind falls back to DEFAULT.
internal object CarMarker {
    /**
     * The dot marker, which drawCarMarker always draws as concentric circles and never as a 3D
     * image.
     */
    const val DEFAULT = "puce"
    /**
     * This order is the tile order in CarShapeChoice; a kind missing from this list is drawn as
     * the dot.
     */
    val KINDS =
            listOf(
                DEFAULT,
                "f1",
                "coupe",
                "cabrio",
                "berline",
                "super",
                "kart",
                "moto"
            )

    /**
     * Returns k unchanged when listed, so "f1" stays "f1" while "" or "truck" becomes "puce".
     */
    fun valid(k: String) = if (k in KINDS) k else DEFAULT

    // Angle in degrees of the move from the previous to the current point, measured
    // from the +x axis towards +y. 0 when there's no motion.
    fun headingDeg(prev: Offset, cur: Offset): Float =
            if (prev == cur) 0f
            else Math.toDegrees(
                            atan2((cur.y - prev.y).toDouble(), (cur.x - prev.x).toDouble())
                        )
                    .toFloat()
}

/**
 * Dark colour for tyres, glass, wings and outlines; each shape sets its own alpha.
 */
private val IRON = Color(0xFF15171C)
private val LIGHT = Color(0xFFFFE9A8)           // headlamp

/**
 * Takes the top-left corner (x, y), not the centre; alpha a replaces whatever alpha c already had.
 */
private fun DrawScope.roundRect(x: Float,y: Float,w: Float,h: Float,r: Float,c: Color,a: Float=1f) {
    drawRoundRect(c.copy(alpha=a), Offset(x,y), Size(w,h), CornerRadius(r))
}
/**
 * Reads p as flat x,y pairs; an odd trailing value is ignored. For example, 8,-5, 11.5,-4.2,
 * 11.5,4.2, 8,5 gives a closed four-sided shape.
 */
private fun DrawScope.poly(c: Color, a: Float, vararg p: Float) {
    val path = Path().apply { moveTo(p[0],p[1]); var i=2; while (i+1<p.size) { lineTo(p[i],p[i+1]); i+=2 }; close() }
    drawPath(path, c.copy(alpha=a))
}
/**
 * Tyre as a w by h rounded rectangle centred on (x, y), unlike roundRect, which starts at the
 * corner.
 */
private fun DrawScope.wheel(x: Float,y: Float,w: Float,h: Float) { roundRect(x-w/2,y-h/2,w,h,1.2f, IRON) }
/**
 * White disc of radius r with a thin IRON outline.
 */
private fun DrawScope.helmet(x: Float,y: Float,r: Float) { drawCircle(Color.White, r, Offset(x,y)); drawCircle(IRON, r, Offset(x,y), style=Stroke(width=.8f)) }

/**
 * Draws a car marker of the given [kind] centred on [c], tinted with [color] and rotated by [angleDeg].
 * Shapes are drawn in a local unit space scaled by [unit]; unknown kinds and "puce" fall back to a dot
 * sized by [white] and [core].
 */
fun DrawScope.drawCarMarker(kind: String,c: Offset,color: Color,angleDeg: Float,unit: Float,white: Float=6f,core: Float=4f) {
    // known decides both whether the 3D image is tried and whether the dot fallback is taken.
    val known = kind in CarMarker.KINDS
    if (kind!="puce" && known) {
        // Prefer the pre-rendered 3D image when enabled and available
        if (Prefs.car3d) {
            // A negative tick skips the image lookup and goes straight to the flat drawing.
            val tk = Car3D.tick.intValue
            // The image is chosen by kind, the ARGB value of color and the heading; null falls
            // through to the vector shapes.
            val img = if (tk>=0) Car3D.image(kind, color.toArgb(), angleDeg) else null
            if (img!=null) {
                // The target square is 49.98 units wide, centred on c. With unit 3 and c at
                // (100,100), px is 149.94, so the image is drawn 150 by 150 from (25, 25).
                val px = (unit*49.98).toFloat()
                val w=img.width; val h=img.height
                // The whole source image is scaled into that square, so its own pixel size does
                // not change the marker size.
                drawImage(img, srcSize = androidx.compose.ui.unit.IntSize(w,h),
                    dstOffset = androidx.compose.ui.unit.IntOffset((c.x-px/2).roundToInt(), (c.y-px/2).roundToInt()),
                    dstSize = androidx.compose.ui.unit.IntSize((px).roundToInt(), (px).roundToInt()),
                    filterQuality = androidx.compose.ui.graphics.FilterQuality.Medium)
                // Skips the vector shapes so they never draw over the image.
                return
            }
        }
    }
    // Known kinds whose image was off or missing skip this branch and go on to the vector drawing.
    if (kind=="puce" || !known) {
        // Black disc of radius 9 units, then white, then the tinted core; with the defaults and
        // unit 2, the radii are 18, 12 and 8 px.
        drawCircle(Color.Black, 9f*unit, c)
        drawCircle(Color.White, white*unit, c)
        drawCircle(color, core*unit, c)
        return
    }
    // Local space: x points forward, y sideways
    withTransform({ translate(c.x, c.y); rotate(angleDeg, pivot=Offset.Zero); scale(unit, unit, pivot=Offset.Zero) }) {
        // Transforms apply as translate, rotate, scale, so an angleDeg of 90 turns the nose from
        // +x toward +y, matching headingDeg.
        when (kind) {
            "cabrio" -> {
                // Wheels come first so the body, spanning y -6.5 to 6.5, covers their inner part
                // and only the edge out to 8.7 shows.
                wheel(-9f,-7.2f,5.5f,3f); wheel(9f,-7.2f,5.5f,3f); wheel(-9f,7.2f,5.5f,3f); wheel(9f,7.2f,5.5f,3f)
                roundRect(-15f,-6.5f,30f,13f,5.5f, color)
                roundRect(-8.5f,-4.6f,12f,9.2f,2.6f, IRON)
                roundRect(-6.6f,-3.8f,3.6f,3f,1f, Color(0xFFE8E2D8)); roundRect(-6.6f,.8f,3.6f,3f,1f, Color(0xFFE8E2D8))
                // Light-blue windscreen across x 4.2, and headlamps at the nose between x 11 and
                // 14.
                roundRect(4.2f,-5.2f,1.6f,10.4f,.8f, Color(0xFFBFE3FF),.9f); roundRect(11f,-5f,3f,2.2f,1f, LIGHT); roundRect(11f,2.8f,3f,2.2f,1f, LIGHT)
            }
            "berline" -> {
                wheel(-11f,-7.2f,5.5f,3f); wheel(11f,-7.2f,5.5f,3f); wheel(-11f,7.2f,5.5f,3f); wheel(11f,7.2f,5.5f,3f)
                roundRect(-17f,-6.5f,34f,13f,4f, color)
                // A dark translucent frame with a body-coloured roof at 0.55 alpha on top, so the
                // frame shows as a rim.
                roundRect(-10f,-5.4f,18f,10.8f,2.5f, IRON,.8f)
                roundRect(-8f,-4.4f,14f,8.8f,2f, color,.55f)
                // Front window trapezoid from x 8 to 11.5; the next polygon is its rear
                // counterpart.
                poly(IRON,.85f, 8f,-5f, 11.5f,-4.2f, 11.5f,4.2f, 8f,5f)
                poly(IRON,.85f, -10f,-4.8f,-13f,-4f,-13f,4f,-10f,4.8f)
                // Mirrors at y -8 and 6.4 sit outside the 13-unit body width.
                roundRect(5f,-8f,2.6f,1.6f,.6f, color); roundRect(5f,6.4f,2.6f,1.6f,.6f, color)
                roundRect(14f,-5.2f,3f,2.2f,1f, LIGHT); roundRect(14f,3f,3f,2.2f,1f, LIGHT)
            }
            "f1" -> {
                // Rear wheels are larger (5.5 by 3.2) than the front ones (4.5 by 3).
                wheel(-9f,-7.4f,5.5f,3.2f); wheel(-9f,7.4f,5.5f,3.2f); wheel(9f,-7f,4.5f,3f); wheel(9f,7f,4.5f,3f)
                // Rear wing in IRON with a tinted stripe; the next line draws the front wing at x
                // 13 the same way.
                roundRect(-17f,-7.5f,3.5f,15f,.8f, IRON); roundRect(-16.5f,-7.5f,1.2f,15f,.5f, color)
                roundRect(13f,-8f,3.5f,16f,.8f, IRON); roundRect(13f,-8f,1.4f,16f,.5f, color)
                // Narrow body: half-width 2.6 at the tail, 3.6 at x -4 and 0.9 at the nose at x
                // 13.
                poly(color,1f, -14f,-2.6f,-4f,-3.6f,4f,-2.1f,13f,-.9f,13f,.9f,4f,2.1f,-4f,3.6f,-14f,2.6f)
                roundRect(-6f,-5.2f,10f,2.2f,1f, color,.9f); roundRect(-6f,3f,10f,2.2f,1f, color,.9f)
                helmet(-1f,0f,2.2f)
                roundRect(-12f,-.7f,8f,1.4f,.7f, Color.White,.55f)
            }
            "kart" -> {
                // Wheels are set wider at the rear (y ±7) than at the front (±6.2).
                wheel(-8f,-7f,6f,4.2f); wheel(-8f,7f,6f,4.2f); wheel(8f,-6.2f,4f,3f); wheel(8f,6.2f,4f,3f)
                roundRect(-11f,-4.2f,22f,8.4f,2.4f, color)
                roundRect(10.5f,-5.4f,3f,10.8f,1.5f, color)
                roundRect(-14f,-4.4f,3f,8.8f,1.2f, IRON)
                roundRect(-3f,-6f,6f,1.8f,.9f, color); roundRect(-3f,4.2f,6f,1.8f,.9f, color)
                roundRect(-9f,-2.6f,5.5f,5.2f,1.6f, IRON)
                roundRect(3f,-2.6f,1.2f,5.2f,.6f, IRON)
                // The second, smaller helmet sits ahead at x 8.
                helmet(-5f,0f,2.7f); helmet(8f,0f,2.2f)
            }
            "moto" -> {
                // Shapes paint in order, so these IRON bars on the centre line are partly covered
                // by the tinted body and oval drawn next.
                roundRect(4f,-.7f,6f,1.4f,.7f, IRON)
                roundRect(-15f,-1.3f,8f,2.6f,1.2f, IRON); roundRect(7f,-1.1f,8f,2.2f,1.1f, IRON)
                roundRect(-13f,-1.9f,10f,3.8f,1.9f, color)
                drawOval(color, topLeft=Offset(-7.2f,-3.7f), size=Size(14.4f,7.4f))
                // Crossbar across the full width at x 4.2, drawn over the oval.
                roundRect(4.2f,-5.2f,1.6f,10.4f,.8f, IRON)
                drawOval(IRON.copy(alpha=.9f), topLeft=Offset(-5.3f,-4.8f), size=Size(4.6f,9.6f))
                helmet(-2.2f,0f,2.6f)
                roundRect(2f,-4.8f,3f,1.2f,.6f, IRON); roundRect(2f,3.6f,3f,1.2f,.6f, IRON)
            }
            "coupe" -> {
                wheel(-9f,-7.2f,5.5f,3f); wheel(9f,-7.2f,5.5f,3f); wheel(-9f,7.2f,5.5f,3f); wheel(9f,7.2f,5.5f,3f)
                roundRect(-15f,-6.5f,30f,13f,6f, color)
                poly(IRON,.85f, 3f,-5.2f, 7f,-4.2f, 7f,4.2f, 3f,5.2f)
                poly(IRON,.85f, -9.5f,-4.8f,-12.5f,-3.6f,-12.5f,3.6f,-9.5f,4.8f)
                // White at 0.3 alpha gives a lighter cabin area over the body colour.
                roundRect(-9f,-4.9f,12f,9.8f,2.4f, Color.White,.3f)
                roundRect(3.5f,-8f,2.6f,1.6f,.6f, color); roundRect(3.5f,6.4f,2.6f,1.6f,.6f, color)
                roundRect(11f,-5f,3f,2.2f,1f, LIGHT); roundRect(11f,2.8f,3f,2.2f,1f, LIGHT)
            }
            "super" -> {
                wheel(-9f,-7.8f,6.5f,3.6f); wheel(-9f,7.8f,6.5f,3.6f); wheel(9.5f,-6.8f,5f,3f); wheel(9.5f,6.8f,5f,3f)
                roundRect(-17.5f,-7.2f,2.6f,14.4f,.8f, IRON)
                // Wedge body, 12 units wide at the tail and narrowing to 3.6 at the nose at x 16.
                poly(color,1f, -15f,-6f,-4f,-6.6f,7f,-4.6f,16f,-1.8f,16f,1.8f,7f,4.6f,-4f,6.6f,-15f,6f)
                poly(IRON,.9f, -3f,-3.4f,3f,-3f,6.5f,0f,3f,3f,-3f,3.4f)
                roundRect(-15f,-.9f,22f,1.8f,.9f, Color.White,.75f)
                roundRect(-8f,-6f,4f,1.4f,.6f, IRON,.8f); roundRect(-8f,4.6f,4f,1.4f,.6f, IRON,.8f)
                // A single centred headlamp at the nose.
                roundRect(12.5f,-1f,3f,2f,1f, LIGHT)
            }
        }
    }
}

/**
 * Picker showing every car shape as a preview; tapping one stores it in [Prefs.carShape].
 */
@Composable
fun CarShapeChoice() {
    // A tile is highlighted only when its kind equals this value exactly, so a stored value
    // outside KINDS highlights none.
    val sel = Prefs.carShape
    // Every kind in KINDS needs an entry, since getValue below throws for a missing key.
    val names = mapOf("puce" to R.string.l429_puce,"f1" to R.string.l429_f1,"coupe" to R.string.l429_coupe,"cabrio" to R.string.l429_cabrio,"berline" to R.string.l429_berline,"super" to R.string.l429_super,"kart" to R.string.l429_kart,"moto" to R.string.l429_moto)
    androidx.compose.foundation.layout.FlowRow(horizontalArrangement=androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalArrangement=androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        CarMarker.KINDS.forEach { s ->
            val on = s==sel
            // The selected tile gets a 2 dp primary border and the others a 1 dp outline; clipping
            // before clickable keeps the touch feedback inside the rounded shape.
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.width(76.dp).clip(MaterialTheme.shapes.medium)
                    .border(if(on) 2.dp else 1.dp, if(on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.medium)
                    .clickable { Prefs.carShape = s }.padding(4.dp),
                verticalArrangement=androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment= Alignment.CenterHorizontally
            ) {
                androidx.compose.foundation.Canvas(Modifier.size(68.dp,38.dp)) {
                    // Drawn centred, facing +x, in a fixed red at 1.5 dp per unit, so the 30-unit
                    // cabrio body is 45 dp long in the 68 dp canvas.
                    drawCarMarker(s, Offset(size.width/2,size.height/2), Color(0xFFE5322D), 0f, 1.5.dp.toPx())
                }
                Text(stringResource(names.getValue(s)), maxLines=1, style=MaterialTheme.typography.labelSmall)
            }
        }
    }
}
