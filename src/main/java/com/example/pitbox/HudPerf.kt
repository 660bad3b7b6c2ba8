/*
 * Shows acceleration and braking results read from a session's telemetry, plus a full-screen live
 * timing overlay. PerfCard computes one session's result off the main thread, then loads that
 * car's best runs to star either this session or the standing best; PerfBestCard lists the best
 * runs per car. PerfOverlay resets the shared PerfLive and PerfGoals state when it opens and sets
 * PerfLive.on while it is shown. It renders the phase, the elapsed time and one PerfGoalTile per
 * active goal, stacked or side by side depending on screen shape. PerfGoalTile animates each
 * goal's fill and gives the time a pop and a red highlight when it arrives.
 */
package com.example.pitbox

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ─── Chrono perf « L370 » (r80, m400, z100, m1000 + freinage) ─

/** Échelle du « pop » d'une case et durée de son surlignage. */
const val PERF_POP = 1.45f
/**
 * The highlight lasts this long after both pop animations finish, because PerfGoalTile waits this
 * delay only after the spring settles.
 */
const val PERF_POP_MS = 1500L

/**
 * Only the four listed keys get their own label; "brake" and any other key all fall through to the
 * braking label.
 */
@Composable
private fun perfName(k: String) = stringResource(
    when (k) {
        "r80" -> R.string.l370_r80
        "m400" -> R.string.l370_m400
        "z100" -> R.string.l370_z100
        "m1000" -> R.string.l370_m1000
        else -> R.string.l370_brake
    },
)

@Composable
fun PerfCard(s: TrackSession) {
    if (s.telemetry.isEmpty()) return                 // pas de télémétrie → rien à afficher
    val ctx = LocalContext.current
    // Keyed on id and updatedAt, so an edited session clears the old result and shows the reading
    // hint again until the new result is computed.
    var r by remember(s.id, s.updatedAt) { mutableStateOf<Perf.Result?>(null) }
    var done by remember(s.id, s.updatedAt) { mutableStateOf(false) }
    LaunchedEffect(s.id, s.updatedAt) {
        // done is set even when the result is null, so a null r after loading means "nothing
        // measured" rather than "still reading".
        r = withContext(Dispatchers.IO) { perfForSessionOrNull(ctx, s) }; done = true
    }
    // A missing day gives an empty car id, which skips the best-run lookup below.
    val carId = Repo.day(s.dayId)?.carId.orEmpty()
    // Keyed only on the session id, so after an update the previous bests stay displayed until the
    // new lookup replaces them.
    var best by remember(s.id) { mutableStateOf<Map<String, Pair<Perf.Run, TrackSession>>>(emptyMap()) }
    // Runs again whenever a new result object is assigned to r; while r is null or the car is
    // unknown, best keeps its current value.
    LaunchedEffect(r) {
        if (r != null && carId.isNotEmpty())
            best = withContext(Dispatchers.IO) { Perf.bestFor(ctx, carId) }
    }
    PCard {
        CardTitle(stringResource(R.string.l370_title))
        val rr = r
        when {
            !done -> HintText(stringResource(R.string.rb_reading))
            // A result with any set to false is treated like no result and shows the empty
            // message.
            rr == null || !rr.any -> HintText(stringResource(R.string.l370_none))
            else -> Perf.KEYS.forEach { k ->
                val run = Perf.of(rr, k)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(perfName(k), Modifier.weight(1.2f), fontWeight = FontWeight.SemiBold)
                    Text(
                        run?.let { Perf.text(k, it) } ?: "–",
                        Modifier.weight(0.8f), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    )
                    val prev = best[k]
                    // True only when the car's best for this key comes from this same session.
                    val isNew = run != null && prev?.second?.id == s.id
                    // If this session holds the record, the star shows the record label; if
                    // another session holds it, the star shows that session's time; if this run or
                    // the best is missing, nothing is shown.
                    val mark = when {
                        run == null -> ""
                        isNew -> "★ " + stringResource(R.string.l370_best_car)
                        prev != null -> "★ " + Perf.text(k, prev.first)
                        else -> ""
                    }
                    // Détail de l'allure : durée de freinage, vitesse d'arrivée ou de passage.
                    val peak = run?.let {
                        when (k) {
                            "brake" -> " · " + Perf.secs(it.ms)
                            "m400", "m1000" -> " · ${it.kmh.toInt()} km/h"
                            else -> ""
                        }
                    }.orEmpty()
                    // The three columns share the row in a 1.2 : 0.8 : 1.4 ratio.
                    Text(mark + peak, Modifier.weight(1.4f), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        HintText(stringResource(R.string.l370_hint))
    }
}

@Composable
fun PerfBestCard(carIds: List<String>) {
    val ctx = LocalContext.current
    // Keyed on the list of car ids, so a different list resets rows to empty and the effect below
    // reloads them.
    var rows by remember(carIds) {
        mutableStateOf<List<Pair<String, Map<String, Pair<Perf.Run, TrackSession>>>>>(emptyList())
    }
    LaunchedEffect(carIds) {
        rows = withContext(Dispatchers.IO) {
            perfBestsForCars(carIds, ctx)
        }
    }
    // Emits nothing while rows is empty, which includes the time the lookup is still running.
    if (rows.isEmpty()) return                       // rien de mesuré : carte invisible
    PCard {
        CardTitle(stringResource(R.string.l370_best_title))
        rows.forEach { (carId, best) ->
            Text(
                Repo.car(carId)?.name?.ifBlank { stringResource(R.string.car_unnamed) }
                    ?: stringResource(R.string.car_unnamed),
                fontWeight = FontWeight.SemiBold,
            )
            Perf.KEYS.forEach { k ->
                val b = best[k] ?: return@forEach
                val day = Repo.day(b.second.dayId)
                Text(
                    "${perfName(k)} : ${Perf.text(k, b.first)} · " +
                        "${day?.track ?: ""} · ${Pilot.isoDate(day?.date.orEmpty())}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// ═════════════════════════════════════════════════════════════════════
//  CHRONO PERF LIVE
// ═════════════════════════════════════════════════════════════════════

@Composable
fun PerfOverlay(onClose: () -> Unit) {
    // À l'ouverture : recharge les jauges + repart d'un état neuf.
    LaunchedEffect(Unit) {
        // Goals are loaded before the state is reset and before PerfLive.on is set, so the tiles
        // and the live state start from the same goal list.
        PerfGoals.load()
        PerfLive.state.value = PerfLive.State()
        PerfLive.rollState.value = PerfGoals.Roll()
        PerfLive.on = true
        RunLog.i("perf", "Chrono perf ouvert")
    }
    // Clears the flag when the overlay leaves composition, whatever the close path.
    DisposableEffect(Unit) { onDispose { PerfLive.on = false } }

    val st by PerfLive.state
    val rs by PerfLive.rollState
    val (head, headC) = when (st.phase) {
        "run" -> stringResource(R.string.l370_running) to Color(0xFFF5C518)
        "ready" -> stringResource(R.string.l370_ready) to Color(0xFF5BD98A)
        "done" -> stringResource(R.string.l370_done) to Color(0xFFC084FC)
        else -> stringResource(R.string.l370_stop_first) to Color(0xFFA7B0BA)
    }
    // Running: live time since start. Done: the m1000 time if recorded, otherwise the last time
    // minus the start. Example: m1000 null, startT 1000, nowT 9400 → 8400 ms. Any other phase
    // shows 0.
    val elapsed = if (st.phase == "run") st.nowT - st.startT
        else if (st.phase == "done") listOfNotNull(st.m1000, st.nowT - st.startT).first()
        else 0L

    val chipBg = Color(0xFF14171C)
    val muted = Color(0xFFA7B0BA)

    BoxWithConstraints(
        Modifier.fillMaxSize().background(Color.Black)
            .statusBarsPadding().navigationBarsPadding().padding(16.dp),
    ) {
        // Écran en portrait → on empile le chrono AU-DESSUS des jauges.
        val stacked = perfStacked(maxWidth.value, maxHeight.value)

        val chrono: @Composable (Modifier) -> Unit = { mod ->
            Column(
                mod.background(chipBg, RoundedCornerShape(14.dp)).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(head, color = headC, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    Perf.secs(elapsed).removeSuffix(" s"),
                    color = Color.White, fontSize = if (stacked) 96.sp else 72.sp,
                    fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1,
                )
                Text(
                    "${st.kmh.toInt()} km/h · ${st.dist.toInt()} m",
                    color = muted, fontSize = 16.sp,
                )
            }
        }

        val chosen = PerfGoals.active
        val goals = chosen.mapIndexed { i, g ->
            // Jauge glissante : passages tirés de l'état glissant, sinon de l'état du chrono.
            val rolling = PerfGoals.rolling(g)
            // Hits are looked up by the goal's position in PerfGoals.active, so both live states
            // must index their hits in that same order.
            val hit: PerfGoals.Hit? = if (rolling) rs.hits[i] else st.hits[i]
            // Goals of kind "s" get " km/h" appended to their long name; the short label stays
            // bare.
            val name = g.label + if (g.kind == "s") " km/h" else ""
            PerfGoal(
                name, g.label,
                ms = hit?.ms,
                kmh = if (g.kind == "d") hit?.kmh else null,
                fill = if (rolling) PerfGoals.rollFill(g, rs, i)
                else PerfGoals.fill(g, hit != null, st.kmh, st.dist),
            )
        }
        val results: @Composable (Modifier) -> Unit = { mod ->
            Column(
                mod,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each tile gets an equal share of the column height.
                goals.forEach { g -> PerfGoalTile(g, square = false, Modifier.weight(1f).fillMaxWidth()) }
            }
        }
        val small: @Composable () -> Unit = {
            // Jauges de tailles variées : cases en FlowRow sur une grille de 4 colonnes.
            val unit = (maxWidth - 24.dp) / 4f - 0.5.dp
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                goals.forEachIndexed { i, g ->
                    val cs = chosen[i]
                    // A tile spanning two columns is 2 × 93.5 + 8 = 195 dp wide, so it swallows
                    // the gap and lines up with the one-column tiles.
                    PerfGoalTile(
                        g, square = true,
                        modifier = Modifier.size(
                            unit * cs.w + 8.dp * (cs.w - 1),
                            unit * cs.h + 8.dp * (cs.h - 1),
                        ),
                        // Le temps (19 sp) doit rester lisible dans une case haute/large.
                        scale = when {
                            // Height is tested first, so a tile two cells tall and two wide gets
                            // 1.9, not 1.35.
                            cs.h == 2 -> 1.9f
                            cs.w == 2 -> 1.35f
                            else -> 1f
                        },
                    )
                }
            }
        }

        // The content area takes weight 1, which keeps the close button at the bottom, aligned to
        // the end.
        Column(Modifier.fillMaxSize()) {
            if (stacked) {
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    chrono(Modifier.weight(1f).fillMaxWidth())
                    small()
                }
            } else {
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chrono(Modifier.weight(1.3f).fillMaxSize())
                    results(Modifier.weight(1f).fillMaxSize())
                }
            }
            Button(
                onClick = onClose, Modifier.align(Alignment.End).padding(top = 8.dp),
                colors = ButtonDefaults.buttonColors(Color(0xFF2A2F36), Color.White),
            ) { Text(stringResource(R.string.close)) }
        }
    }
}

/** Plus haut que large → disposition empilée. */
fun perfStacked(w: Float, h: Float): Boolean = h > w

/** Part (0→1) de la cible atteinte ; pleine une fois la borne passée. */
fun perfFill(done: Boolean, value: Float, goal: Float): Float =
    if (done) 1f else if (goal <= 0f) 0f else (value / goal).coerceIn(0f, 1f)

/** Case d'une jauge : remplissage animé (0→1) et « pop » au passage. */
@Composable
fun PerfGoalTile(g: PerfGoal, square: Boolean, modifier: Modifier, scale: Float = 1f) {
    val muted = Color(0xFFA7B0BA)
    // Remembered without a key, so the current scale carries across updates to g.
    val pop = remember { Animatable(1f) }
    var hot by remember { mutableStateOf(false) }                // surligné juste après un passage
    // Restarts on each new time. When the time goes back to null (a reset), it ends the highlight
    // and snaps the scale to 1, cancelling any pop still running.
    LaunchedEffect(g.ms) {
        if (g.ms != null) {
            hot = true
            // A 140 ms rise to PERF_POP, then a lightly damped spring back to 1 that overshoots
            // before it settles.
            pop.animateTo(PERF_POP, tween(140))
            pop.animateTo(1f, spring(dampingRatio = 0.3f, stiffness = 300f))
            delay(PERF_POP_MS); hot = false
        } else { hot = false; pop.snapTo(1f) }
    }
    // Fill changes are eased over 250 ms rather than jumping.
    val fill by animateFloatAsState(g.fill, tween(250), label = "perfFill")
    // Couleur du temps : blanc au repos, rouge vif juste après un passage.
    val numC by animateColorAsState(
        if (hot) Color(0xFFFF3B30) else Color.White, tween(300), label = "perfCol",
    )
    val shape = RoundedCornerShape(12.dp)
    val body = modifier
        .clip(shape)
        .background(Color(0xFF14171C))
        .drawBehind {
            // Draws a left-anchored bar whose width is the tile width times fill, and skips
            // drawing at zero.
            if (fill > 0f) drawRect(
                // Progression vers la borne : vert sombre, un peu plus clair une fois la borne passée.
                color = if (g.ms != null) Color(0xFF1F4D33) else Color(0xFF1B3A2A),
                size = Size(size.width * fill, size.height),
            )
        }
    // A dash stands in until the goal has a time.
    val timeTxt = g.ms?.let { Perf.secs(it) } ?: "–"
    // graphicsLayer scaling does not change the measured size, so the pop does not push the
    // neighbouring text or tiles.
    val popMod = Modifier.graphicsLayer { scaleX = pop.value; scaleY = pop.value }
    if (square) {
        Column(
            body.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Font sizes scale with the tile: the time becomes 19 × 1.9 ≈ 36 sp in a tall tile.
            Text(g.short, color = muted, fontSize = (14 * scale).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(
                timeTxt, popMod, color = numC, fontSize = (19 * scale).sp, fontWeight = FontWeight.Bold,
                softWrap = false, maxLines = 1,
            )
            // The speed line appears only when both a time and a speed exist.
            if (g.ms != null && g.kmh != null)
                Text("${g.kmh.toInt()} km/h", color = muted, fontSize = (12 * scale).sp, maxLines = 1)
        }
    } else {
        // The wide layout puts the long name on the left and sends the time with its optional
        // speed to the end.
        Row(body.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(g.name, Modifier.weight(1f), color = muted, fontWeight = FontWeight.SemiBold)
            Text(
                timeTxt + if (g.ms != null && g.kmh != null) " · ${g.kmh.toInt()} km/h" else "",
                popMod, color = numC, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
