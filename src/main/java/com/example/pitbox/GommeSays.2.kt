package com.example.pitbox

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.min

/**
 * Overlay de Gomme en bas de l'écran : affiche [GommeSays.current] tant
 * qu'elle ne s'auto-efface pas. Glisser la carte vers le bas la ferme.
 *
 * [watch]=true : Gomme dit bonjour au lancement puis repasse toutes les
 * 30 s (sauf en arrière-plan).
 */
@Composable
fun GommeToast(watch: Boolean = true) {
    val ctx = LocalContext.current
    val note = GommeSays.current.value

    // Keyed on Unit, so this starts once when the overlay enters composition and later changes to
    // watch do not restart it. The loop runs until the overlay leaves composition: greet first,
    // then try every 30 s, skipping ticks while in the background.
    LaunchedEffect(Unit) {
        if (!watch) return@LaunchedEffect
        GommeSays.hello(ctx)
        while (true) {
            delay(30_000L)
            if (!BgGuard.inBackground) GommeSays.tick(ctx)
        }
    }

    if (watch) {
        // La carte s'efface seule après sa durée d'affichage, si elle est toujours là.
        LaunchedEffect(note) {
            if (note == null) return@LaunchedEffect
            // Keyed on note, so a new note cancels this wait and starts its own. The equality
            // check keeps an older timer from clearing a note that replaced it.
            delay(GommeSays.showMs(note))
            if (GommeSays.current.value == note) GommeSays.current.value = null
        }
    }

    // Garde la dernière carte pour l'animation de sortie.
    val last = remember { mutableStateOf<GommeSays.Note?>(null) }
    if (note != null) last.value = note

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        AnimatedVisibility(
            visible = note != null,
            enter = slideInVertically(tween(450)) { it * 2 },
            exit = slideOutVertically(tween(350)) { it * 2 } + fadeOut(tween(350)),
        ) {
            // Nothing is drawn until a first note has been stored in last.
            val n = last.value ?: return@AnimatedVisibility
            // Keyed on the note, so each new card starts at zero drag offset.
            var dy by remember(n) { mutableFloatStateOf(0f) }
            val far = with(LocalDensity.current) { 48.dp.toPx() }
            GommeCard(
                n,
                Modifier
                    .navigationBarsPadding()
                    .padding(12.dp)
                    .graphicsLayer {
                        translationY = dy
                        // Fades with drag distance. At dy = far, alpha is 1 - 1/3 ≈ 0.67. From dy
                        // = 1.8 × far onward, alpha stays at its floor of 0.4.
                        alpha = 1f - (dy / (3f * far)).coerceIn(0f, 0.6f)
                    }
                    .draggable(
                        state = rememberDraggableState { d -> dy = (dy + d).coerceAtLeast(0f) },
                        orientation = Orientation.Vertical,
                        onDragStopped = {
                            if (dy > far) {
                                RunLog.d("gomme", "Carte de Gomme gliss\u00e9e vers le bas")
                                GommeSays.current.value = null
                            } else {
                                dy = 0f
                            }
                        },
                    ),
                n.go?.let { g ->
                    {
                        GommeTips.go.value = g
                        GommeSays.current.value = null
                    }
                },
            )
        }
    }
}

/** Carte de Gomme : couleur selon l'humeur, Gomme animée, boutons optionnels. */
@Composable
fun GommeCard(
    n: GommeSays.Note,
    modifier: Modifier = Modifier,
    onGo: (() -> Unit)? = null,
    goText: Int = R.string.l300_go,
    onSkip: (() -> Unit)? = null,
    skipText: Int = R.string.l415_skip,
) {
    val (a, b) = moodColors(n.mood)
    val time = remember { mutableFloatStateOf(0f) }
    // Read once per card composition, so a settings change only applies to cards composed later.
    val still = remember { Motion.reduced(PitBoxApp.instance) }

    LaunchedEffect(n) {
        // Animations réduites : Gomme reste figée sur une pose fixe.
        if (still) {
            time.floatValue = 1.2f
            return@LaunchedEffect
        }
        // The first frame sets the origin, so time restarts at 0 for every new note. For example,
        // 1500 ms later it reads 1.5.
        val start = withFrameMillis { it }
        while (true) {
            withFrameMillis { time.floatValue = (it - start) / 1000f }
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .height(190.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(a, b)))
            .testTag("gomme_card"),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // For a 190 × 360 area, r = min(55.1, 75.6) = 55.1. The centre sits at 1.02 × height,
            // just below the bottom edge, so only the upper part of Gomme shows.
            val r = min(size.height * 0.29f, size.width * 0.21f)
            drawGomme(n.mood, time.floatValue, size.width / 2f, r, false, 0f, cy = size.height * 1.02f)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                n.chip,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                n.text,
                color = Color.White.copy(alpha = 0.95f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (onSkip != null) {
            TextButton(
                onSkip,
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(10.dp)
                    .testTag("gomme_skip"),
            ) {
                Text(stringResource(skipText), color = Color.White)
            }
        }
        if (onGo != null) {
            FilledTonalButton(
                onGo,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .testTag("gomme_go"),
            ) {
                Text(stringResource(goText))
            }
        }
    }
}
