package com.example.pitbox

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Gomme, l'avatar, dessinée par [drawGomme] dans un carré de [size] centré dans [modifier].
 * [animate] = respiration, clignements et toupie (jamais si les animations du système sont coupées).
 * Tap, double tap ou appui long : elle réagit ([GommePoke]) avec une courte bulle ; trop de taps
 * d'affilée et elle boude.
 */
@Composable
fun Gomme(mood: Mood, modifier: Modifier = Modifier, size: Dp = 64.dp, animate: Boolean = true) {
    val ctx = LocalContext.current
    val moving = animate && remember { !Motion.reduced(ctx) }
    val poke = remember { GommePokeState() }
    // Still Gommes keep a fixed pose at 1.2 s, as GommeCard does.
    val time = remember { mutableFloatStateOf(1.2f) }
    val kind = poke.kind
    val funny = Prefs.gommeFun

    // Reduced motion or animate = false: a fixed pose; pokes still change her face and show the bubble.
    LaunchedEffect(moving) {
        if (!moving) return@LaunchedEffect
        val start = withFrameMillis { it }
        while (true) withFrameMillis { time.floatValue = 1.2f + (it - start) / 1000f }
    }
    // The bubble stays for its kind's seconds; a new poke restarts the wait.
    LaunchedEffect(poke.serial) {
        val k = poke.kind ?: return@LaunchedEffect
        delay((k.secs * 1000).toLong())
        poke.kind = null
    }

    val shown = when (kind) {
        null, GommePoke.Kind.LOOK -> mood
        GommePoke.Kind.SURPRISE -> Mood.WORRY
        GommePoke.Kind.LAUGH -> Mood.HAPPY
        GommePoke.Kind.YAWN -> Mood.NIGHT
        GommePoke.Kind.GRUMPY -> Mood.IMPATIENT
        GommePoke.Kind.SULK -> Mood.POUT
        GommePoke.Kind.SPIN -> Mood.DANCE
        GommePoke.Kind.BURN -> Mood.SPORT
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size).pointerInput(mood) {
            fun react(g: GommePoke.Gesture) {
                val now = System.currentTimeMillis()
                poke.taps.addLast(now)
                while (now - poke.taps.first() > GommePoke.WINDOW * 1000f) poke.taps.removeFirst()
                val k = GommePoke.react(g, mood == Mood.SLEEP, poke.taps.size,
                    poke.kind == GommePoke.Kind.SULK, Random.nextFloat())
                poke.at = time.floatValue
                poke.kind = k
                poke.serial++
            }
            detectTapGestures(
                onDoubleTap = { react(GommePoke.Gesture.DOUBLE) },
                onLongPress = { react(GommePoke.Gesture.LONG) },
                onTap = { react(GommePoke.Gesture.TAP) },
            )
        }) {
            val t = time.floatValue
            val spin = if (kind == GommePoke.Kind.SPIN) 720f * ((t - poke.at) / kind.secs).coerceIn(0f, 1f) else 0f
            drawGomme(shown, t, this.size.width / 2f, this.size.minDimension * 0.36f, funny, spin,
                this.size.height * 0.6f, kind == GommePoke.Kind.BURN)
        }
        if (kind != null) {
            val lines = stringArrayResource(GommePoke.lines(kind))
            val line = remember(poke.serial) { lines.random() }
            Popup(popupPositionProvider = Above) {
                Bubble(line, Modifier, MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/** Places the poke bubble just above Gomme, centred and kept inside the window. */
private object Above : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection,
                                   popupContentSize: IntSize): IntOffset {
        val x = anchorBounds.center.x - popupContentSize.width / 2
        val y = anchorBounds.top - popupContentSize.height
        return IntOffset(x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)), maxOf(0, y))
    }
}

@Composable
private fun Bubble(text: String, modifier: Modifier, style: TextStyle) {
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = 2.dp) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 8.dp), style = style)
    }
}

/** Message de Gomme dans une carte : l'avatar à l'humeur [mood] et le texte à côté. */
@Composable
fun GommeMsg(text: String, mood: Mood = Mood.WORRY, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Gomme(mood, Modifier.width(52.dp), 40.dp)
            Text(text, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Gomme qui parle : l'avatar de [avatarSize] et sa bulle [bubble].
 * [large] = texte de la bulle en grand ; [bubbleWidth] = largeur fixe de la bulle (sinon elle prend la place).
 */
@Composable
fun GommeTalk(
    mood: Mood,
    bubble: String,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 80.dp,
    animate: Boolean = true,
    large: Boolean = true,
    bubbleWidth: Dp = Dp.Unspecified,
) {
    Row(modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Gomme(mood, size = avatarSize, animate = animate)
        Bubble(bubble,
            if (bubbleWidth == Dp.Unspecified) Modifier.weight(1f, fill = false) else Modifier.width(bubbleWidth),
            if (large) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
    }
}
