/*
 * Draws the tyre mascot Gomme into a Compose DrawScope from a mood, a time in seconds, a centre
 * and a radius. drawGomme resolves the mood and takes its two colours from moodColors. It then
 * works out bounce, tilt and squash, and paints the tyre, hub, face and mood extras inside one
 * transform. Smoke is drawn before that transform and the sleep letters after it, so neither is
 * tilted or squashed. Every length is a fraction of r, so the whole drawing scales together.
 * Nothing is stored between calls, so the same arguments always give the same frame and the caller
 * only advances t.
 */
package com.example.pitbox

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Couleurs d'une humeur : haut et bas du dégradé (carte de Gomme et moyeu de son visage). */
fun moodColors(m: Mood): Pair<Color, Color> = when (m) {
    // Each pair is (top, bottom). drawGomme uses it as the hub's vertical gradient and blends it
    // 40% toward the second colour for the eyelid skin. The when has no else branch, so every Mood
    // must be listed here for this to compile.
    Mood.CALM      -> Color(0xFF3F8FCF) to Color(0xFF26679E)
    Mood.WORK      -> Color(0xFF5C6BC0) to Color(0xFF3949AB)
    Mood.HAPPY     -> Color(0xFF43A047) to Color(0xFF2E7D32)
    Mood.IMPATIENT -> Color(0xFFFB8C00) to Color(0xFFE65100)
    Mood.ERROR     -> Color(0xFFE53935) to Color(0xFFB71C1C)
    Mood.SLEEP     -> Color(0xFF6A5D9E) to Color(0xFF433A6E)
    Mood.NIGHT     -> Color(0xFF283593) to Color(0xFF141A4A)
    Mood.PAUSE     -> Color(0xFF78909C) to Color(0xFF546E7A)
    Mood.PROUD     -> Color(0xFFD4A017) to Color(0xFF9C7400)
    Mood.PANIC     -> Color(0xFFFF5252) to Color(0xFFC2185B)
    Mood.MELT      -> Color(0xFFFF7043) to Color(0xFFD84315)
    Mood.FROZEN    -> Color(0xFF4FC3F7) to Color(0xFF0277BD)
    Mood.FLAT      -> Color(0xFF8D8D8D) to Color(0xFF5E5E5E)
    Mood.PEEK      -> Color(0xFF26A69A) to Color(0xFF00695C)
    Mood.SIDE      -> Color(0xFF546E7A) to Color(0xFF263238)
    Mood.DANCE     -> Color(0xFFEC407A) to Color(0xFFAD1457)
    Mood.SPORT     -> Color(0xFFC0463E) to Color(0xFF8E2E28)
    Mood.WORRY     -> Color(0xFF8D6E63) to Color(0xFF5D4037)
    Mood.TIP       -> Color(0xFF9E9D24) to Color(0xFF6B6A10)
    Mood.POUT      -> Color(0xFFAB47BC) to Color(0xFF7B1FA2)
    Mood.LASER     -> Color(0xFF37474F) to Color(0xFF101417)
    Mood.SUN       -> Color(0xFFFFB300) to Color(0xFFF57C00)
    Mood.BEANIE    -> Color(0xFF8E244D) to Color(0xFF5E1633)
    Mood.GIFT      -> Color(0xFF2E7D5B) to Color(0xFF1B4D38)
    Mood.HELMET    -> Color(0xFF1565C0) to Color(0xFF0B3A75)
}

/**
 * Shared by the tread disc and the melting drips, so the drips match the tyre.
 */
private val RUBBER = Color(0xFF1E1E1E)
private val WALL = Color(0xFF2C2C2C)
/**
 * Outline colour used for eyes, brows, mouths, stars and the Zzz shadow.
 */
private val INK = Color(0xFF1A1A1A)
/**
 * Only the base colour; face() sets its alpha from the cheek amount.
 */
private val BLUSH = Color(0xFFFF6F91)

/**
 * Dessine Gomme, le pneu mascotte : gomme et flanc (avec [GommeFace.SIDE_TEXT]), moyeu aux couleurs de
 * [moodColors], et le visage de [GommeFace.of] (paupières, pupilles, sourcils, joues) avec une bouche
 * et un accessoire selon l'humeur.
 * [t] = temps en secondes (respiration, clignement, mouvements) ; [cx], [cy] = centre ; [r] = rayon.
 * [funny] = mode fantaisie (sinon le laser devient FLAT) ; [spin] = rotation en degrés (toupie) ;
 * [burn] = fumée de burnout.
 */
fun DrawScope.drawGomme(
    mood: Mood, t: Float, cx: Float, r: Float,
    funny: Boolean = true, spin: Float = 0f, cy: Float = size.height / 2f, burn: Boolean = false,
) {
    // m is the mood actually drawn. Everything below, colours included, keys off m rather than the
    // requested mood.
    val m = GommeFace.allowed(mood, funny)
    val face = GommeFace.of(m)
    val (a, b) = moodColors(m)
    // Body motion: a slow breath for all, bounces and shakes for the lively moods.
    val dy = when (m) {
        // abs(sin) keeps the offset at zero or above, so the body hops rather than sways. At t =
        // 0.314 s, sin(1.57) ≈ 1, which lifts it by 8% of r, or 8 px for r = 100.
        Mood.HAPPY, Mood.DANCE -> -abs(sin(t * 5f)) * r * 0.08f
        // Impatience hops faster and lower: one hop every π/9 ≈ 0.35 s, 4% of r. Every other mood
        // breathes ±1.5% of r with a period of about 3.9 s.
        Mood.IMPATIENT -> -abs(sin(t * 9f)) * r * 0.04f
        else -> sin(t * 1.6f) * r * 0.015f
    }
    // Degrees. Dance swings ±10°, panic shakes ±3° at a fast rate, and peek leans a constant 12°
    // the other way.
    val tilt = when (m) {
        Mood.DANCE -> sin(t * 4f) * 10f
        Mood.PANIC -> sin(t * 40f) * 3f
        Mood.PEEK -> -12f
        else -> 0f
    }
    // y carries the bounce, so the smoke and Zzz drawn outside the transform still follow it.
    val y = cy + dy
    val c = Offset(cx, y)
    // Horizontal and vertical squash factors: flat widens to 112% and drops to 78% of the height.
    val (sx, sy) = when (m) {
        Mood.FLAT -> 1.12f to 0.78f
        Mood.MELT -> 1.06f to 0.9f
        else -> 1f to 1f
    }
    // Drawn before the tyre so it sits behind it, and outside the transform so spin and squash
    // leave it alone. It is anchored at the bottom of the tyre, y + r.
    if (burn) smoke(cx, y + r, r, t)
    withTransform({
        // Scaling pivots on the bottom point, so a squashed tyre keeps touching the same ground
        // line.
        scale(sx, sy, Offset(cx, y + r))
        // spin is added to tilt, so a spinning tyre keeps its dance or panic wobble.
        rotate(tilt + spin, c)
    }) {
        // The tread turns at 40° per second for WORK and SPORT. Only SIDE gets the turning, bright
        // flank lettering.
        tyre(c, r, if (m in listOf(Mood.WORK, Mood.SPORT)) t * 40f else 0f, m == Mood.SIDE, t)
        // The hub disc has radius 0.62 r. The gradient's start and end match its top and bottom
        // edges, so the full colour range spans exactly the disc.
        drawCircle(Brush.verticalGradient(listOf(a, b), y - r * 0.62f, y + r * 0.62f), r * 0.62f, c)
        drawCircle(Color.White.copy(alpha = 0.12f), r * 0.62f, c, style = Stroke(r * 0.03f))
        // The lid colour is 40% of the way from the top colour to the bottom one.
        face(m, face, c, r, t, lerp(a, b, 0.4f))
        // Extras come after the face so hats and badges overlap it.
        extras(m, c, r, t)
    }
    // Outside the transform, so the letters stay upright and unsquashed. They start above the
    // upper right of the tyre.
    if (m == Mood.SLEEP) zzz(cx + r * 0.7f, y - r * 0.8f, r, t)
}

/** Gomme (tread blocks turning by [turn] degrees) and sidewall lettering. */
private fun DrawScope.tyre(c: Offset, r: Float, turn: Float, side: Boolean, t: Float) {
    // The full-radius disc is the tread band; the sidewall disc covers all but its outer 14%.
    drawCircle(RUBBER, r, c)
    rotate(turn, c) {
        // 24 blocks at 15° steps cover the full turn. Each is a 0.1 r square hanging inward from
        // the top of the rim, rotated around the centre.
        for (i in 0 until 24) rotate(i * 15f, c) {
            drawRect(Color(0xFF3A3A3A), Offset(c.x - r * 0.05f, c.y - r), Size(r * 0.1f, r * 0.1f))
        }
    }
    // The wall radius of 0.86 r leaves the blocks, which reach in to 0.9 r, fully visible.
    drawCircle(WALL, r * 0.86f, c)
    // The lettering turns slowly when Gomme shows her flank.
    sideText(c, r, if (side) t * 25f else 0f, if (side) Color.White else Color(0xFF8A8A8A))
}

private fun DrawScope.sideText(c: Offset, r: Float, turn: Float, color: Color) {
    // Below r = 24 px the text size would be under 3.12 px, so no lettering is drawn.
    if (r < 24f) return
    // This circle lies between the hub edge at 0.62 r and the wall edge at 0.86 r.
    val rr = r * 0.74f
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        textSize = r * 0.13f
        typeface = Typeface.DEFAULT_BOLD
    }
    val w = p.measureText(GommeFace.SIDE_TEXT)
    // Stretches or squeezes the glyphs so one copy of the text fills the circumference 2π·rr. The
    // stretch is clamped to 0.5–2. For r = 100 the circumference is about 465 px, so a 300 px
    // measure gives a factor of 1.55. The w > 0 check avoids dividing by zero.
    if (w > 0f) p.textScaleX = (2f * PI.toFloat() * rr / w).coerceIn(0.5f, 2f)
    val path = android.graphics.Path().apply { addCircle(c.x, c.y, rr, android.graphics.Path.Direction.CW) }
    rotate(turn, c) {
        // Compose has no text-on-path, so the platform canvas is used. It is the same canvas, so
        // the surrounding rotate still applies. The vertical offset moves the baseline 0.35 × text
        // size off the path.
        drawContext.canvas.nativeCanvas.drawTextOnPath(GommeFace.SIDE_TEXT, path, 0f, p.textSize * 0.35f, p)
    }
}

/** Eyes, lids, brows and cheeks from [f], then the mouth of [m]; [skin] covers the lids. */
private fun DrawScope.face(m: Mood, f: GommeFace.Face, c: Offset, r: Float, t: Float, skin: Color) {
    // Both eyes sit 0.14 r above the centre; er is the eye half-width.
    val ey = c.y - r * 0.14f
    val er = r * 0.13f
    // A short blink every 4 s, unless the eyes are already shut.
    val blink = if (t % 4f < 0.12f) 1f else 0f
    // Peek and side fix the pupils 0.35 er to one side. Other moods drift them ±0.15 er.
    val look = when (m) {
        Mood.PEEK, Mood.SIDE -> er * 0.35f
        else -> sin(t * 0.7f) * er * 0.15f
    }
    // side is -1 for the left eye and +1 for the right, and mirrors every horizontal offset below.
    for (side in listOf(-1, 1)) {
        val ex = c.x + side * r * 0.24f
        // Only the right eye reads lidR, falling back to lid, which allows a wink. maxOf lets a
        // blink close an open eye but never opens a shut one.
        val lid = maxOf(if (side > 0) f.lidR ?: f.lid else f.lid, blink)
        eye(ex, ey, er, lid, f.pupil, look, skin, m == Mood.GIFT)
        // Beams are drawn per eye, after it, so they cover the eye they start from.
        if (m == Mood.LASER) laser(ex, ey, er, r, t, side)
        f.brows?.let { br ->
            val outer = br[if (side < 0) 0 else 3] * r / 60f
            val inner = br[if (side < 0) 1 else 2] * r / 60f
            val by = ey - er * 1.2f - r * 0.07f
            drawLine(INK, Offset(ex + side * r * 0.15f, by - outer), Offset(ex - side * r * 0.13f, by - inner),
                r * 0.045f, StrokeCap.Round)
        }
        // Alpha grows from 0.15 by 0.15 per unit of cheeks, so cheeks = 1 gives 0.3. Each oval is
        // centred 0.06 r outward from its eye and 0.15 r below it.
        if (f.cheeks > 0) drawOval(BLUSH.copy(alpha = 0.15f + 0.15f * f.cheeks),
            Offset(ex + side * r * 0.06f - r * 0.09f, ey + r * 0.15f), Size(r * 0.18f, r * 0.09f))
    }
    // The mouth sits 0.24 r below the centre.
    mouth(m, c.x, c.y + r * 0.24f, r, t)
}

private fun DrawScope.eye(x: Float, y: Float, er: Float, lid: Float, pupil: String, look: Float, skin: Color, glad: Boolean) {
    // The eye oval is 2 er wide and 2.3 er tall.
    val h = er * 1.15f
    // A lid of 0.95 or more counts as shut. A glad eye draws the 200°–340° upper arc; any other
    // shut eye draws the 20°–160° lower arc.
    if (lid >= 0.95f) {
        // Shut: a smiling arc when glad, a resting one otherwise.
        drawArc(INK, if (glad) 200f else 20f, 140f, false, Offset(x - er, y - h * 0.5f), Size(er * 2f, h),
            style = Stroke(er * 0.3f, cap = StrokeCap.Round))
        // Skips the pupil, lid and outline.
        return
    }
    val top = Offset(x - er, y - h)
    val sz = Size(er * 2f, h * 2f)
    drawOval(Color.White, top, sz)
    // The pupil follows look horizontally and sits 0.1 er below the eye centre.
    val pc = Offset(x + look, y + er * 0.1f)
    // Any unrecognised pupil string gets the medium pupil with a highlight.
    when (pupil) {
        "big" -> { drawCircle(INK, er * 0.75f, pc); drawCircle(Color.White, er * 0.22f, pc + Offset(-er * 0.25f, -er * 0.3f)) }
        "small" -> drawCircle(INK, er * 0.32f, pc)
        "star" -> star(pc, er * 0.75f, Color(0xFFFFC107))
        else -> { drawCircle(INK, er * 0.55f, pc); drawCircle(Color.White, er * 0.16f, pc + Offset(-er * 0.2f, -er * 0.22f)) }
    }
    // The skin rectangle covers the top `lid` fraction of the eye, clipped to the oval so its
    // corners stay inside. A lid of 0.5 covers the upper half and puts the lid line exactly at y.
    if (lid > 0f) {
        val oval = Path().apply { addOval(Rect(top, sz)) }
        clipPath(oval) { drawRect(skin, top, Size(sz.width, sz.height * lid)) }
        drawLine(INK, Offset(x - er, y - h + sz.height * lid), Offset(x + er, y - h + sz.height * lid), er * 0.18f, StrokeCap.Round)
    }
    // The outline comes last so it frames the lid as well.
    drawOval(INK, top, sz, style = Stroke(er * 0.12f))
}

/**
 * Ten points alternate between radius s and 0.45 s at 36° steps, starting straight up, which gives
 * five spikes. The shape is filled, then outlined at 0.1 s.
 */
private fun DrawScope.star(c: Offset, s: Float, color: Color) {
    val p = Path()
    for (i in 0 until 10) {
        val rr = if (i % 2 == 0) s else s * 0.45f
        val an = -PI / 2 + i * PI / 5
        val pt = Offset(c.x + rr * cos(an).toFloat(), c.y + rr * sin(an).toFloat())
        if (i == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y)
    }
    p.close()
    drawPath(p, color)
    drawPath(p, INK, style = Stroke(s * 0.1f))
}

private fun DrawScope.mouth(m: Mood, x: Float, y: Float, r: Float, t: Float) {
    // w is the mouth's half-width.
    val w = r * 0.2f
    val line = Stroke(r * 0.045f, cap = StrokeCap.Round)
    // The default 20°–160° sweep is the lower half of the oval, a smile; 200°–340° is the upper
    // half, a frown.
    fun arc(start: Float, sweep: Float, ww: Float = w, hh: Float = w * 0.7f) =
        drawArc(INK, start, sweep, false, Offset(x - ww, y - hh), Size(ww * 2f, hh * 2f), style = line)
    // A half-disc over the lower half of the oval, with a smaller pie slice inside its lower part.
    fun open(ww: Float, hh: Float) {
        drawArc(Color(0xFF5A1620), 0f, 180f, true, Offset(x - ww, y - hh), Size(ww * 2f, hh * 2f))
        drawArc(Color(0xFFFF8A80), 20f, 140f, true, Offset(x - ww * 0.5f, y + hh * 0.2f), Size(ww, hh * 0.8f))
    }
    // 13 points across 2 w at steps of w/6. The phase advances π/3 per point, so the line holds
    // two full sine periods that scroll with t.
    fun wave(amp: Float) {
        val p = Path()
        for (i in 0..12) {
            val px = x - w + i * w / 6f
            val py = y + sin(i * PI.toFloat() / 3f + t * 3f) * amp
            if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
        }
        drawPath(p, INK, style = line)
    }
    // Moods not listed here, such as CALM, fall to the plain smile arc at the end.
    when (m) {
        Mood.HAPPY, Mood.DANCE, Mood.GIFT -> open(w, w * 0.8f)
        Mood.SPORT -> {
            // Clenched teeth: a white bar, its outline, and a line through the middle.
            drawRect(Color.White, Offset(x - w, y - w * 0.2f), Size(w * 2f, w * 0.45f))
            drawRect(INK, Offset(x - w, y - w * 0.2f), Size(w * 2f, w * 0.45f), style = Stroke(r * 0.03f))
            drawLine(INK, Offset(x - w, y), Offset(x + w, y), r * 0.02f)
        }
        // The box spans from x - 0.6 w to x + 1.2 w, so the smirk leans to the right.
        Mood.PROUD -> drawArc(INK, 10f, 120f, false, Offset(x - w * 0.6f, y - w * 0.9f), Size(w * 1.8f, w * 1.2f), style = line)
        Mood.ERROR, Mood.POUT -> arc(200f, 140f, hh = w * 0.5f)
        // The top of the oval stays fixed while its height swings ±15% of w, so the mouth gasps
        // downward.
        Mood.PANIC -> drawOval(Color(0xFF5A1620), Offset(x - w * 0.4f, y - w * 0.5f), Size(w * 0.8f, w * (1f + 0.15f * sin(t * 20f))))
        Mood.NIGHT -> drawOval(Color(0xFF5A1620), Offset(x - w * 0.25f, y - w * 0.2f), Size(w * 0.5f, w * 0.45f))
        Mood.SLEEP -> drawOval(INK, Offset(x - w * 0.15f, y - w * 0.1f), Size(w * 0.3f, w * 0.22f))
        Mood.WORRY, Mood.MELT, Mood.FLAT -> wave(w * 0.12f)
        Mood.FROZEN -> {
            // Chattering teeth.
            val p = Path()
            // Seven points at steps of w/3 alternate above and below the line. Their depth, 0.12 w
            // ± 0.05 w, shakes at 30 rad/s.
            for (i in 0..6) {
                val px = x - w + i * w / 3f
                val py = y + (if (i % 2 == 0) -1f else 1f) * w * (0.12f + 0.05f * sin(t * 30f))
                if (i == 0) p.moveTo(px, py) else p.lineTo(px, py)
            }
            drawPath(p, INK, style = line)
        }
        Mood.WORK, Mood.PAUSE, Mood.IMPATIENT -> drawLine(INK, Offset(x - w * 0.7f, y), Offset(x + w * 0.7f, y), r * 0.045f, StrokeCap.Round)
        // A smaller smile: 0.7 w wide and 0.5 w tall.
        Mood.PEEK -> arc(20f, 120f, ww = w * 0.7f, hh = w * 0.5f)
        else -> arc(20f, 140f)
    }
}

/** What goes with some moods: hats, badges, drops and drips. */
private fun DrawScope.extras(m: Mood, c: Offset, r: Float, t: Float) {
    // top is the crown of the tyre; hats and the moon are placed from it.
    val top = c.y - r
    when (m) {
        // Sun hat: a brim oval 2.1 r wide, a half-dome crown and a band across its base.
        Mood.SUN -> {
            drawOval(Color(0xFFF3D37A), Offset(c.x - r * 1.05f, top - r * 0.05f), Size(r * 2.1f, r * 0.3f))
            drawArc(Color(0xFFF3D37A), 180f, 180f, true, Offset(c.x - r * 0.55f, top - r * 0.45f), Size(r * 1.1f, r * 0.9f))
            drawRect(Color(0xFFE53935), Offset(c.x - r * 0.55f, top - r * 0.08f), Size(r * 1.1f, r * 0.1f))
        }
        // Beanie: a dome, a cuff drawn over its lower edge and a pompom at the peak.
        Mood.BEANIE -> {
            drawArc(Color(0xFF1E88E5), 180f, 180f, true, Offset(c.x - r * 0.8f, top - r * 0.45f), Size(r * 1.6f, r * 1.2f))
            drawRect(Color(0xFFE3F2FD), Offset(c.x - r * 0.85f, top + r * 0.05f), Size(r * 1.7f, r * 0.22f))
            drawCircle(Color.White, r * 0.18f, Offset(c.x, top - r * 0.48f))
        }
        // The upper half of a 2.1 r × 1.8 r oval, whose flat edge lies at top + 0.7 r. A stripe
        // sits just above that edge and a centre line runs up to the dome's peak.
        Mood.HELMET -> {
            drawArc(Color(0xFFE53935), 180f, 180f, true, Offset(c.x - r * 1.05f, top - r * 0.2f), Size(r * 2.1f, r * 1.8f))
            drawRect(Color.White, Offset(c.x - r * 1.05f, top + r * 0.55f), Size(r * 2.1f, r * 0.08f))
            drawLine(Color.White, Offset(c.x, top - r * 0.2f), Offset(c.x, top + r * 0.55f), r * 0.08f)
        }
        // Two bow loops either side of the centre, with a knot where they meet.
        Mood.GIFT -> {
            val k = Color(0xFFE53935)
            drawOval(k, Offset(c.x - r * 0.6f, top - r * 0.35f), Size(r * 0.6f, r * 0.4f))
            drawOval(k, Offset(c.x, top - r * 0.35f), Size(r * 0.6f, r * 0.4f))
            drawCircle(Color(0xFFB71C1C), r * 0.12f, Offset(c.x, top - r * 0.15f))
        }
        Mood.NIGHT -> {
            // Crescent moon: the disc less a shifted one.
            val bite = Path().apply { addOval(Rect(Offset(c.x + r * 0.95f, top - r * 0.02f), r * 0.2f)) }
            // A 0.22 r disc at (c.x + 0.85 r, top + 0.05 r) with a 0.2 r disc at (c.x + 0.95 r,
            // top − 0.02 r) clipped away.
            clipPath(bite, ClipOp.Difference) { drawCircle(Color(0xFFFFF59D), r * 0.22f, Offset(c.x + r * 0.85f, top + r * 0.05f)) }
        }
        Mood.PAUSE -> badge(c, r, Color(0xFF546E7A)) { bx, by, s ->
            drawRect(Color.White, Offset(bx - s * 0.45f, by - s * 0.5f), Size(s * 0.3f, s))
            drawRect(Color.White, Offset(bx + s * 0.15f, by - s * 0.5f), Size(s * 0.3f, s))
        }
        Mood.ERROR -> badge(c, r, Color(0xFFB71C1C)) { bx, by, s ->
            drawLine(Color.White, Offset(bx, by - s * 0.55f), Offset(bx, by + s * 0.15f), s * 0.25f, StrokeCap.Round)
            drawCircle(Color.White, s * 0.13f, Offset(bx, by + s * 0.5f))
        }
        Mood.TIP -> {
            // A bulb that bobs ±0.04 r, with a faint halo and a base under it.
            val bc = Offset(c.x + r * 0.85f, top + r * 0.05f + sin(t * 2f) * r * 0.04f)
            drawCircle(Color(0xFFFFEB3B).copy(alpha = 0.35f), r * 0.32f, bc)
            drawCircle(Color(0xFFFFEB3B), r * 0.2f, bc)
            drawRect(Color(0xFF9E9E9E), Offset(bc.x - r * 0.09f, bc.y + r * 0.17f), Size(r * 0.18f, r * 0.14f))
        }
        Mood.WORK -> badge(c, r, Color(0xFF3949AB)) { bx, by, s ->
            val g = Offset(bx, by)
            // A gear of eight teeth at 45° steps, turning 90° per second, with a coloured hole in
            // its centre disc.
            rotate(t * 90f, g) {
                for (i in 0 until 8) rotate(i * 45f, g) {
                    drawRect(Color.White, Offset(bx - s * 0.12f, by - s * 0.6f), Size(s * 0.24f, s * 0.3f))
                }
            }
            drawCircle(Color.White, s * 0.38f, g)
            drawCircle(Color(0xFF3949AB), s * 0.16f, g)
        }
        // The drop slides 0.2 r down over each 1/0.6 ≈ 1.67 s, then jumps back. At t = 1 it is
        // 0.12 r down.
        Mood.PANIC, Mood.WORRY -> drop(Offset(c.x + r * 0.5f, c.y - r * 0.35f + (t * 0.6f % 1f) * r * 0.2f), r * 0.09f)
        Mood.MELT -> for (i in 0 until 3) {
            // Three drips at −0.45 r, 0 and +0.45 r hang from 0.9 r below the centre. Each length
            // swings between 0.12 r and 0.28 r, two radians out of step with the next.
            val dx = (i - 1) * r * 0.45f
            val len = r * (0.12f + 0.08f * (1f + sin(t * 2f + i * 2f)))
            drip(Offset(c.x + dx, c.y + r * 0.9f), r * 0.07f, len)
        }
        Mood.FROZEN -> {
            // A frost veil over the whole tyre. Below it, five icicles run along the bottom; the
            // middle one hangs at 0.95 r and the outer ones at 0.85 r.
            drawCircle(Color.White.copy(alpha = 0.18f), r, c)
            for (i in 0 until 5) {
                val ix = c.x + (i - 2) * r * 0.3f
                val iy = c.y + r * (0.95f - 0.05f * abs(i - 2))
                val p = Path().apply { moveTo(ix - r * 0.07f, iy); lineTo(ix + r * 0.07f, iy); lineTo(ix, iy + r * 0.22f); close() }
                drawPath(p, Color(0xFFE1F5FE))
            }
        }
        Mood.SPORT -> drawRect(Color.White, Offset(c.x - r * 0.6f, c.y - r * 0.5f), Size(r * 1.2f, r * 0.09f))
        // The star's size pulses between 0.13 r and 0.19 r.
        Mood.PROUD -> star(Offset(c.x + r * 0.8f, top + r * 0.1f), r * (0.16f + 0.03f * sin(t * 3f)), Color(0xFFFFD54F))
        // The note rises up to 0.3 r over each 1.5 s, then starts again.
        Mood.DANCE -> note(Offset(c.x - r * 0.95f, c.y - r * 0.6f - (t % 1.5f) * r * 0.2f), r)
        Mood.IMPATIENT -> for (i in 0 until 3) {
            // Three motion lines to the right of the tyre, jittering sideways.
            val lx = c.x + r * (1.05f + 0.05f * sin(t * 12f))
            drawLine(INK, Offset(lx, c.y - r * 0.3f + i * r * 0.25f), Offset(lx + r * 0.18f, c.y - r * 0.35f + i * r * 0.25f), r * 0.04f, StrokeCap.Round)
        }
        else -> {}
    }
}

private fun DrawScope.badge(c: Offset, r: Float, bg: Color, inner: DrawScope.(Float, Float, Float) -> Unit) {
    // The badge sits at the upper right, 0.78 r out on both axes. inner gets its centre and its
    // radius s = 0.26 r.
    val bx = c.x + r * 0.78f
    val by = c.y - r * 0.78f
    drawCircle(bg, r * 0.26f, Offset(bx, by))
    drawCircle(Color.White, r * 0.26f, Offset(bx, by), style = Stroke(r * 0.04f))
    inner(bx, by, r * 0.26f)
}

private fun DrawScope.drop(at: Offset, s: Float) {
    val p = Path().apply {
        // The tip is 1.6 s above the anchor. Two quadratic curves bulge out by s on each side and
        // meet s below it.
        moveTo(at.x, at.y - s * 1.6f)
        quadraticTo(at.x + s, at.y - s * 0.2f, at.x, at.y + s)
        quadraticTo(at.x - s, at.y - s * 0.2f, at.x, at.y - s * 1.6f)
        close()
    }
    drawPath(p, Color(0xFF81D4FA))
}

private fun DrawScope.drip(at: Offset, w: Float, len: Float) {
    // A stem hangs down len from the anchor and ends in a round blob 0.75 w in radius.
    drawRect(RUBBER, Offset(at.x - w / 2f, at.y), Size(w, len))
    drawCircle(RUBBER, w * 0.75f, Offset(at.x, at.y + len))
}

private fun DrawScope.note(at: Offset, r: Float) {
    // A note head, a stem rising 0.25 r and a short flag.
    drawOval(Color.White, Offset(at.x - r * 0.1f, at.y), Size(r * 0.14f, r * 0.1f))
    drawLine(Color.White, Offset(at.x + r * 0.03f, at.y + r * 0.05f), Offset(at.x + r * 0.03f, at.y - r * 0.25f), r * 0.03f)
    drawLine(Color.White, Offset(at.x + r * 0.03f, at.y - r * 0.25f), Offset(at.x + r * 0.14f, at.y - r * 0.18f), r * 0.03f)
}

/** Laser beams from the eyes, flickering. */
private fun DrawScope.laser(x: Float, y: Float, er: Float, r: Float, t: Float, side: Int) {
    // Each beam ends 1.4 r below the eye and 0.5 r outward on its own side.
    val end = Offset(x + side * r * 0.5f, y + r * 1.4f)
    // Brightness flickers between 0.6 and 1. A wide, half-alpha glow is drawn first, then a narrow
    // core.
    val a = 0.6f + 0.4f * abs(sin(t * 25f))
    drawLine(Color(0xFFFF1744).copy(alpha = a * 0.5f), Offset(x, y), end, er * 0.9f, StrokeCap.Round)
    drawLine(Color(0xFFFF8A80).copy(alpha = a), Offset(x, y), end, er * 0.3f, StrokeCap.Round)
}

/** Zzz rising from a sleeping Gomme. */
private fun DrawScope.zzz(x: Float, y: Float, r: Float, t: Float) {
    for (i in 0 until 3) {
        // Three letters offset by a third of a cycle each; one cycle lasts 2 s. Each letter rises
        // 0.4 r and fades from alpha 1 to 0.3.
        val ph = (t * 0.5f + i / 3f) % 1f
        // Sizes are 0.1 r, 0.16 r and 0.22 r, each letter also placed further up and to the right.
        val s = r * (0.1f + 0.06f * i)
        val zx = x + i * r * 0.15f
        val zy = y - ph * r * 0.4f - i * r * 0.15f
        val col = Color.White.copy(alpha = 1f - ph * 0.7f)
        // A Z path: top stroke, diagonal, bottom stroke. A darker, wider stroke goes under the
        // light one.
        val p = Path().apply { moveTo(zx, zy); lineTo(zx + s, zy); lineTo(zx, zy + s); lineTo(zx + s, zy + s) }
        drawPath(p, INK.copy(alpha = 0.6f), style = Stroke(s * 0.35f, cap = StrokeCap.Round))
        drawPath(p, col, style = Stroke(s * 0.2f, cap = StrokeCap.Round))
    }
}

/** Burnout smoke puffs on both sides of the contact patch. */
private fun DrawScope.smoke(x: Float, y: Float, r: Float, t: Float) {
    for (i in 0 until 6) {
        // Six puffs on a cycle of about 0.83 s, each a sixth of a cycle apart and alternating left
        // and right. Each one grows from 0.15 r to 0.45 r, drifts from 0.5 r to 1.1 r out and 0.6
        // r up, and fades to nothing.
        val ph = (t * 1.2f + i / 6f) % 1f
        val side = if (i % 2 == 0) -1f else 1f
        drawCircle(Color(0xFFBDBDBD).copy(alpha = 0.6f * (1f - ph)), r * (0.15f + 0.3f * ph),
            Offset(x + side * r * (0.5f + 0.6f * ph), y - ph * r * 0.6f))
    }
}
