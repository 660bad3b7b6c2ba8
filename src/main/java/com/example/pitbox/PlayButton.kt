/*
 * Composables for a play/pause control that appears either as a draggable round disc or as a text
 * bar, plus its first-run coach overlay, a settings card and the bar's drag handle. Taps on either
 * form flip the shared LapCursor.playing flag, and PlayMode.bar decides which form is live: a
 * long-press on the disc sets it true and a long-press on the bar sets it false. PlayMode.pos
 * holds the disc's committed position and PlayMode.barTop holds the bar's placement.
 * PlayIntroScrim decides whether the coach shows from its own done flag, whether a trace exists
 * and the bar flag.
 */
package com.example.pitbox

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** First-run coach line. Reuses the Gomme card; caller paints the scrim. */
@Composable
fun PlayIntroCard(step: Int, onNext: () -> Unit, onSkip: () -> Unit, modifier: Modifier = Modifier) {
    // Only step 1 gets the first text; any other step value gets the step-2 text.
    val note = GommeSays.Note(
        key = "play_intro", mood = Mood.PEEK,
        chip = stringResource(R.string.l417_chip),
        text = stringResource(if (step == 1) R.string.l415_step1 else R.string.l415_step2),
    )
    // The go button is labelled next on step 1 and ok on every other step, and it always calls
    // onNext.
    GommeCard(
        n = note, modifier = modifier,
        onGo = onNext, goText = if (step == 1) R.string.l415_next else R.string.l415_ok,
        onSkip = onSkip, skipText = R.string.l415_skip,
    )
}

/** Dark scrim with the coach line pinned to the top. Whether the intro was walked
 *  comes from [PlayIntro]. */
@Composable
fun PlayIntroScrim() {
    // The stored flag is read once and remembered, so this local copy is what hides the scrim at
    // once when the user finishes or skips.
    var done by remember { mutableStateOf(PlayIntro.isDone()) }
    var step by remember { mutableStateOf(1) }
    // An early return draws neither the scrim nor the card.
    if (!PlayIntro.shows(done, LapCursor.trace.value != null, PlayMode.bar.value)) return
    // The empty onClick with no indication consumes taps without a ripple, so controls underneath
    // get nothing while the intro is up.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = {},             // swallow taps
        ),
    )
    // This sibling Box is drawn above the scrim. The card is centred at the top, 96dp down, and at
    // most 420dp wide.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // If PlayIntro.after returns 0, the intro ends: markDone stores it and done hides the
        // scrim. Any other value becomes the next step. Skip ends the intro straight away from any
        // step.
        PlayIntroCard(
            step = step,
            onNext = { val n = PlayIntro.after(step); if (n == 0) { PlayIntro.markDone(); done = true } else step = n },
            onSkip = { PlayIntro.markDone(); done = true },
            modifier = Modifier.align(Alignment.TopCenter)
                .padding(start = 16.dp, top = 96.dp, end = 16.dp).widthIn(max = 420.dp),
        )
    }
}

/**
 * The play control in round mode. A tap plays/pauses, a long-press switches to the bar,
 * and a drag repositions the disc.
 */
@Composable
fun PlayButton() {
    val tr = LapCursor.trace.value ?: return   // no trace → nothing to play
    if (PlayMode.bar.value) return               // parked in bar mode → BarPlay carries it

    // The "second ring": only when the track isn't itself the session (session-only) AND
    // there's a non-empty timeline.
    val t = if (tr.sessionOnly) null else LapCursor.timeline.value?.takeIf { it.second.isNotEmpty() }
    // sessionProg is null when the trace is session-only, when there is no timeline, or when its
    // list is empty. Otherwise it is PlayMode.fraction of sessionRel, measured against the list's
    // last element. A null value makes RoundPlay draw one ring instead of two.
    val sessionProg = t?.let {
        PlayMode.fraction(LapCursor.sessionRel(LapCursor.here(), it.first.toLong(), it.second.last()), it.second.last())
    }

    // A null ringColor makes RoundPlay fall back to the theme's primary colour for the single
    // ring.
    RoundPlay(
        playing = LapCursor.playing.value,
        prog = PlayMode.progress(LapCursor.cursor.value, tr.length),
        pos = PlayMode.pos,
        onTap = { LapCursor.playing.value = !LapCursor.playing.value },
        onLong = { PlayMode.bar.value = true },
        sessionProg = sessionProg,
        ringColor = if (tr.sessionOnly) LapCursor.BLUE else null,   // 1 ring = the session's blue (sessionProg null)
    )
}

/**
 * The round control. Handles its own gestures: the tap, the long-press (which preempts that
 * tap), and the relocating drag.
 */
@Composable
fun RoundPlay(
    playing: Boolean, prog: Float, pos: MutableState<Offset?>,
    onTap: () -> Unit, onLong: () -> Unit,
    sessionProg: Float? = null, ringColor: Color? = null,
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    // These are the disc size and the margin, in pixels. Both are passed to PlayMode.home and
    // PlayMode.clamp.
    val sPx = with(density) { 52.dp.toPx() }
    val mPx = with(density) { 12.dp.toPx() }
    // morph runs from 0 to 1 over 180ms when playing starts, and back when it stops. It drives the
    // crossfade alphas below.
    val morph by animateFloatAsState(if (playing) 1f else 0f, tween(180), label = "play")
    val ring = MaterialTheme.colorScheme.primary
    val track = MaterialTheme.colorScheme.outlineVariant
    val face = MaterialTheme.colorScheme.secondaryContainer
    val ink = MaterialTheme.colorScheme.onSecondaryContainer
    // The accessibility label follows the current playing state.
    val lbl = stringResource(if (playing) R.string.l408_pause else R.string.l408_play)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }
        // This holds the live position only while a drag is in progress. It is null at every other
        // time.
        val dragOffset = remember { mutableStateOf<Offset?>(null) }
        // The live drag position wins, then the committed position, then the home spot computed
        // from the current constraints.
        val shown = dragOffset.value ?: pos.value ?: PlayMode.home(wPx, hPx, sPx, mPx)
        // The clamp runs again with the current width and height, so a position stored under other
        // constraints still passes through the same bounds.
        val off = PlayMode.clamp(shown.x, shown.y, wPx, hPx, sPx, mPx)
        // Tap and long-press read onTap/onLong through rememberUpdatedState, so fresh values
        // need no restart of the pointer input.
        val curOnTap = rememberUpdatedState(onTap)
        val curOnLong = rememberUpdatedState(onLong)

        // The lambda form of offset reads off during layout, placing the disc at the clamped pixel
        // position.
        Box(
            Modifier.offset { IntOffset(off.x.roundToInt(), off.y.roundToInt()) }
                .size(52.dp).shadow(6.dp, CircleShape)
                .clip(CircleShape).background(face)
                .semantics { contentDescription = lbl }
                .pointerInput(Unit) {
                    // Keyed on Unit, this detector is never restarted. When onLongPress fires,
                    // detectTapGestures does not also deliver onTap for that press.
                    detectTapGestures(
                        onLongPress = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            curOnLong.value()
                        },
                        onTap = { curOnTap.value() },
                    )
                }
                .pointerInput(wPx, hPx) {
                    // Keyed on width and height, so the detector restarts with fresh bounds after
                    // a size change. A drag starts from the committed position, not from off. Each
                    // move is clamped before it is stored. On release the position is committed to
                    // pos; on cancel the disc falls back to pos.
                    detectDragGestures(
                        onDragStart = { dragOffset.value = pos.value ?: PlayMode.home(wPx, hPx, sPx, mPx) },
                        onDragEnd = { pos.value = dragOffset.value; dragOffset.value = null },
                        onDragCancel = { dragOffset.value = null },
                        onDrag = { change, amount ->
                            change.consume()
                            val cur = dragOffset.value ?: return@detectDragGestures
                            dragOffset.value = PlayMode.clamp(cur.x + amount.x, cur.y + amount.y, wPx, hPx, sPx, mPx)
                        },
                    )
                },
        ) {
            // The progress ring(s): one ring without a session, else session outside and track inside.
            Canvas(Modifier.fillMaxSize()) {
                // With one ring, the stroke is 9% of the disc; at 52dp that is about 4.68dp. The
                // arc box is inset by half a stroke so the stroke's outer edge stays inside the
                // tile. Arcs start at -90°, which is 12 o'clock, so prog 0.25 sweeps 90° to 3
                // o'clock.
                if (sessionProg == null) {
                    val stroke = size.minDimension * 0.09f
                    val box = Size(size.width - stroke, size.height - stroke)
                    val from = Offset(stroke / 2f, stroke / 2f)
                    drawArc(track, 0f, 360f, false, from, box, style = Stroke(stroke))
                    // Skipping a zero sweep keeps a round-capped dot from appearing at 12 o'clock.
                    if (prog > 0f)
                        drawArc(ringColor ?: ring, -90f, 360f * prog, false, from, box,
                            style = Stroke(stroke, cap = StrokeCap.Round))
                } else {
                    // With two rings at 52dp, the stroke is 3.12dp and the outer centreline sits
                    // 1.56dp in. The inner centreline sits at inset 6.24dp, on a 39.52dp box. The
                    // centrelines are 1.5 strokes apart, which leaves 1.56dp of clear space
                    // between the two strokes.
                    val stroke = size.minDimension * 0.06f
                    val pad = stroke / 2f
                    val o = Size(size.width - stroke, size.height - stroke)
                    val from = Offset(pad, pad)
                    val gap = stroke * 1.5f                          // the concentric step
                    val inset = gap + stroke / 2f                    // arc centreline, relative to the tile
                    val inner = Size(size.width - 2 * inset, size.height - 2 * inset)
                    // Blue = the session (outer); red = the track progress (inner).
                    drawArc(track, 0f, 360f, false, from, o, style = Stroke(stroke))
                    // The same zero check applies to the session arc as to the track arc below.
                    if (sessionProg > 0f)
                        drawArc(LapCursor.BLUE, -90f, 360f * sessionProg, false, from, o,
                            style = Stroke(stroke, cap = StrokeCap.Round))
                    drawArc(track, 0f, 360f, false, Offset(inset, inset), inner, style = Stroke(stroke))
                    if (prog > 0f)
                        drawArc(LapCursor.RED, -90f, 360f * prog, false, Offset(inset, inset), inner,
                            style = Stroke(stroke, cap = StrokeCap.Round))
                }
            }
            // Play (▶) fades out while the pause bars fade in — one disc, two marks.
            Canvas(Modifier.fillMaxSize().alpha(1f - morph)) {
                // Here a is 22% of the disc, about 11.44dp at 52dp. The triangle reaches 1.15a
                // right of centre but only 0.7a left, and is 2.2a tall.
                val cx = size.width / 2f; val cy = size.height / 2f; val a = size.minDimension * 0.22f
                val tri = Path().apply {
                    moveTo(cx - a * 0.7f, cy - a * 1.1f); lineTo(cx + a * 1.15f, cy); lineTo(cx - a * 0.7f, cy + a * 1.1f); close()
                }
                drawPath(tri, ink)
            }
            Canvas(Modifier.fillMaxSize().alpha(morph)) {
                // Each pause bar is 0.7a wide and 2.1a tall. Their outer edges sit at ±0.95a,
                // which leaves 0.5a between the bars.
                val cx = size.width / 2f; val cy = size.height / 2f; val a = size.minDimension * 0.22f
                val bar = a * 0.7f
                drawRect(ink, Offset(cx - a * 0.95f, cy - a * 1.05f), Size(bar, a * 2.1f))
                drawRect(ink, Offset(cx + a * 0.95f - bar, cy - a * 1.05f), Size(bar, a * 2.1f))
            }
        }
    }
}

/**
 * The bar control (bar mode). Tap plays/pauses, a LONG-press switches back to the round.
 */
@Composable
fun BarPlay() {
    val haptic = LocalHapticFeedback.current
    Box(
        Modifier.size(88.dp, 48.dp)     // a finger-sized target
            .pointerInput(Unit) {
                // A tap toggles the same LapCursor.playing flag that the disc toggles. A
                // long-press clears PlayMode.bar, so the round form takes over.
                detectTapGestures(
                    onLongPress = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress); PlayMode.bar.value = false
                    },
                    onTap = { LapCursor.playing.value = !LapCursor.playing.value },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The text switches between the lc pause and play strings with the playing flag.
        Text(
            stringResource(if (LapCursor.playing.value) R.string.lc_pause else R.string.lc_play),
            color = BarLook.TEXT, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold,
        )
    }
}

/** Settings card: pick round vs bar, reset the button position, and replay the intro. */
@Composable
fun PlayButtonCard() {
    // Choosing here writes only PlayMode.startBar, not the live PlayMode.bar. The local copy keeps
    // the chosen option highlighted.
    var bar by remember { mutableStateOf(PlayMode.startBar) }
    // Once set, the confirmation stays until the card leaves composition.
    var done by remember { mutableStateOf(false) }
    PCard {
        CardTitle(stringResource(R.string.l409_title))
        HintText(stringResource(R.string.l409_hint))
        ChoiceRow(
            listOf(
                false to stringResource(R.string.l409_round),
                true to stringResource(R.string.l409_bar),
            ),
            bar,
            onChange = { bar = it; PlayMode.startBar = it },
        )
        PSecondaryButton(stringResource(R.string.l409_reset), {
            // Resetting does not touch any drag in progress; it only calls PlayMode.resetPosition
            // and shows the note.
            PlayMode.resetPosition(); done = true
        }, Modifier.fillMaxWidth())
        if (done) HintText(stringResource(R.string.l409_done))
        // First-run coach replay.
        var replay by remember { mutableStateOf(false) }
        // Pressing this clears the stored intro state and then shows a confirmation line below the
        // button.
        PSecondaryButton(stringResource(R.string.l428_replay), {
            PlayIntro.reset(); replay = true
        }, Modifier.fillMaxWidth())
        if (replay) HintText(stringResource(R.string.l428_replay_done))
    }
}

/**
 * The bar's drag handle. A vertical drag, judged against a threshold by
 * [PlayMode.barTopAfterDrag], moves the bar between top and bottom. The commit fires on
 * release, not while dragging.
 */
@Composable
fun BarHandle() {
    val density = LocalDensity.current
    val h = 22.dp
    val handleH = 40.dp
    // The 40dp value serves only as the drag threshold, in pixels; the handle itself is 22dp tall.
    val thPx = with(density) { handleH.toPx() }
    val haptic = LocalHapticFeedback.current
    val cd = stringResource(R.string.l411_handle)
    Box(
        Modifier.fillMaxWidth().height(h).background(BarLook.PANEL)
            .semantics { contentDescription = cd }
            .pointerInput(Unit) {
                // total lives inside the pointer block, which is keyed on Unit and never restarts,
                // so it is zeroed at each drag start rather than recreated.
                var total = 0f
                // No onDragCancel is given, so a cancelled drag commits nothing. A position change
                // happens only on release, and only when barTopAfterDrag returns a value different
                // from the current one.
                detectVerticalDragGestures(
                    onDragStart = { total = 0f },
                    onDragEnd = {
                        val next = PlayMode.barTopAfterDrag(PlayMode.barTop.value, total, thPx)
                        if (next != PlayMode.barTop.value) {
                            // The long-press haptic fires only when the bar actually changes side.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            PlayMode.barTop.value = next
                        }
                    },
                    onVerticalDrag = { change, dy -> change.consume(); total += dy },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The grip is a 40×4dp pill centred in the 22dp strip.
        Box(
            Modifier.size(40.dp, 4.dp).clip(CircleShape).background(BarLook.GRIP),
        )
    }
}
