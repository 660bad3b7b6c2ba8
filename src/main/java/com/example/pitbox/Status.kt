/*
 * Draws the app's header row: the title, a charger status chip, an optional "+" expense shortcut
 * and a clickable status dot. A tick counter bumped every 30 s drives a remembered timestamp, so
 * the status from AppStatus.compute, the per-destination lines and the backup reminder check are
 * all refreshed together on each tick. Clicking the dot opens a dialog that lists the reasons and
 * the state of each backup destination, and can mark log problems as seen or open the log.
 * StatusDot draws the coloured disc, which pulses only at level 2 when reduced motion is off.
 */
package com.example.pitbox

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Indicateur d'état compact dans le header : une pastille colorée.
 * Clic → popup de détail (raisons, état par destination, lien « journal »).
 * Toutes les 30 s, l'état est recalculé.
 */
@Composable
fun StatusBar(onOpenLog: () -> Unit) {
    // Compteur incrémenté toutes les 30 s pour recalculer l'état.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so this loop starts once when StatusBar enters composition. It is cancelled
    // when StatusBar leaves composition, which ends the endless while loop.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); tick++ }
    }
    // Remembering by tick keeps the same timestamp through other recompositions, such as opening
    // the dialog. The header and the dialog therefore describe the same moment until the next 30 s
    // tick.
    val now = remember(tick) { System.currentTimeMillis() }
    // Runs on every recomposition, but with an unchanged now between ticks.
    val st = AppStatus.compute(now)
    var open by remember { mutableStateOf(false) }
    // rappel de sauvegarde : au plus une fois par mois (mois mémorisé dans « backup_hint_month »)
    val ctx = LocalContext.current
    // Keyed on tick, so the reminder check runs on first composition and then every 30 s. It
    // passes whether any destination exists, the stored month, the current yyyy-MM month and the
    // recording flag.
    androidx.compose.runtime.LaunchedEffect(tick) {
        val mois = java.time.YearMonth.now().toString()
        if (AppStatus.remindBackup(
                AppStatus.dests(now).isEmpty(), Prefs.str("backup_hint_month"),
                mois, SessionStart.recording)
        ) {
            // The month is stored before the note is shown, so the next tick passes this month to
            // remindBackup as the stored value.
            Prefs.putStr("backup_hint_month", mois)
            // Strings are read from a wrapped Context because stringResource is composable and
            // cannot be called inside this coroutine.
            val t = AppLocale.wrap(ctx)
            GommeSays.say(GommeSays.Note("backup_hint", Mood.PEEK,
                t.getString(R.string.l352_hint_chip),
                t.getString(R.string.l341_backup_hint)))
        }
    }

    Row(
        // padding 20 dp à gauche, 8 dp à droite
        Modifier.fillMaxWidth().statusBarsPadding()
            .padding(start = 20.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On wide screens the title is fixed at 72 dp and the header content takes the spare
        // width. Otherwise the title takes the weight, which pushes the chip and buttons to the
        // right edge.
        if (isWide()) {
            // écran large : titre à largeur fixe + contenu d'en-tête
            Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.width(72.dp))
            WideHeaderContent(modifier = Modifier.weight(1f))
        } else {
            Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        }
        CtekStatusChip()

        // raccourci « + dépense », seulement si les coûts sont activés
        if (Level.costs) {
            // Remembered inside the costs branch, so a draft still open is forgotten if
            // Level.costs turns false.
            var expAdd by remember { mutableStateOf<Expense?>(null) }
            Box(Modifier.size(48.dp).clip(CircleShape).clickable {
                // Each click builds a fresh Expense draft for the last used car, dated today in
                // ISO form, and the dialog below opens as soon as expAdd is non-null.
                val car = Repo.lastCarId()
                val today = java.time.LocalDate.now().toString()
                // The car's days are matched by comparing text with LocalDate's ISO form. If no
                // day is dated today, the expense gets an empty day id.
                val sid = Repo.daysOf(car).firstOrNull { it.date == today }?.id ?: ""
                expAdd = Expense(carId = car, dayId = sid,
                    date = today, currency = Prefs.costCurrency)
            }, contentAlignment = Alignment.Center) {
                Text("+", color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall)
            }
            // The dismiss callback clears the draft, which removes the dialog on the next
            // recomposition.
            expAdd?.let { ExpenseDialog(it, { expAdd = null }) }
            // An invoice shared to the app (InvoiceShare.offer) opens the same dialog.
            InvoiceShare.pending.value?.let { ExpenseDialog(it, { InvoiceShare.pending.value = null }) }
        }

        // The 48 dp circle is the touch target; the dot itself is drawn smaller inside it.
        Box(Modifier.size(48.dp).clip(CircleShape).clickable { open = true },
            contentAlignment = Alignment.Center) {
            StatusDot(st.level)
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            icon = { StatusDot(st.level, 22) },
            title = { Text(stringResource(
                when (st.level) {
                    // Level 0 maps to the green title and 1 to orange; every other value falls to
                    // red.
                    0 -> R.string.status_title_green
                    1 -> R.string.status_title_orange
                    else -> R.string.status_title_red
                })) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each reason is a string resource id, shown through the status_bullet format.
                    st.reasons.forEach {
                        Text(stringResource(R.string.status_bullet, stringResource(it)))
                    }
                    // État par destination
                    val lines = AppStatus.destLines(AppStatus.dests(now), now)
                    if (lines.isNotEmpty()) {
                        Text(stringResource(R.string.l355_title),
                            fontWeight = FontWeight.SemiBold)
                        // noms des destinations configurées : NAS puis cloud
                        val noms = buildList {
                            // Names are added in NAS-then-cloud order and matched to lines by
                            // index. When nasKind is "nas" a fixed label is used; otherwise the
                            // name is derived from nasUrl1.
                            if (Prefs.nasConfigured) add(
                                if (Prefs.nasKind == "nas") stringResource(R.string.bk_nas)
                                else DavProviderName.of(Prefs.nasUrl1))
                            if (Prefs.cloudConfigured) add(DavProviderName.of(Prefs.cloudUrl))
                        }
                        lines.forEachIndexed { i, lv ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                StatusDot(lv.level, 5)
                                // If lines has more entries than noms, the extra rows show "?"
                                // instead of throwing.
                                val nom = noms.getOrElse(i) { "?" }   // jamais de crash
                                val raison = stringResource(lv.reason)
                                // When pct is null the line uses the format without a percentage.
                                Text(
                                    lv.pct?.let { stringResource(
                                        R.string.l355_line_pct, nom, raison, it) }
                                        ?: stringResource(R.string.l355_line, nom, raison))
                            }
                        }
                    }
                }
            },
            // Avec des problèmes du journal : « marquer comme vus » (ack) ; sinon « Fermer ».
            confirmButton = {
                if (AppStatus.hasLogReasons(st)) {
                    // Saves the click time in Prefs.statusAckAt and writes a log entry before
                    // closing the dialog.
                    TextButton(onClick = {
                        Prefs.statusAckAt = System.currentTimeMillis()
                        RunLog.i("etat", "Problèmes du journal marqués comme vus")
                        open = false
                    }) { Text(stringResource(R.string.status_ack)) }
                } else {
                    TextButton(onClick = { open = false }) {
                        Text(stringResource(R.string.status_close))
                    }
                }
            },
            dismissButton = {
                if (st.level != 0 && Prefs.expert) TextButton(onClick = {
                    open = false; onOpenLog()
                }) { Text(stringResource(R.string.status_open_log)) }
            },
        )
    }
}

/**
 * Pastille d'état, dessinée : un disque avec son reflet.
 * Si l'état est critique (rouge), une seconde couronne pulse doucement ;
 * avec le réglage « animations réduites », la couronne reste statique.
 */
@Composable
fun StatusDot(level: Int, sizeDp: Int = 16) {
    val base = AppStatus.color(level)
    // breathe is true only at level 2 with reduced motion off. The preference is read once and
    // remembered while the dot stays at level 2.
    val breathe = if (level == 2) !remember { Motion.reduced(PitBoxApp.instance) } else false
    // When breathing, the halo factor goes from 1 to 1.9 over 900 ms and back, without end.
    // Otherwise it stays at 1.45, which is drawn only at level 2.
    val pulse = if (breathe) {
        val t = rememberInfiniteTransition(label = "dot")
        val factor by t.animateFloat(
            initialValue = 1f, targetValue = 1.9f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "halo")
        factor
    } else 1.45f
    // The canvas is twice sizeDp so the largest halo fits. With sizeDp 16 the disc radius r is 8
    // dp, the halo reaches at most 15.2 dp and the canvas is 32 dp, giving room up to 16 dp.
    Canvas(Modifier.size((sizeDp * 2).dp)) {
        val r = sizeDp.dp.toPx() / 2f
        // Only the red level draws the translucent halo behind the disc.
        if (level == 2) drawCircle(base.copy(alpha = 0.25f), radius = r * pulse, center = center)
        // The highlight sits 0.3 r up and left with radius 0.35 r. It reaches about 0.77 r from
        // the centre, so it stays inside the disc.
        drawCircle(base, radius = r, center = center)
        // petit reflet en haut-gauche
        drawCircle(Color.White.copy(alpha = 0.35f), radius = r * 0.35f,
            center = Offset(center.x - r * 0.3f, center.y - r * 0.3f))
    }
}
