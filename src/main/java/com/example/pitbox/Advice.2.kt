package com.example.pitbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AdviceCard(tips: List<Advice.Tip>, titleRes: Int = R.string.adv_title) {
    // An empty list draws nothing at all, not even the card frame.
    if (tips.isEmpty()) return
    //  em segundo plano, as dicas locais ficam minimizaveis
    val back = Advice.inBack(claudeUsable, NetWatch.online.value)
    // Plain remember, unlike the saveable pick below, so the collapsed section closes again when
    // the composable is recreated.
    var open by remember { mutableStateOf(false) }
    PCard {
        // In back mode the title row toggles the list, and the offline hint stays visible even
        // while collapsed.
        if (back) {
            Row(Modifier.fillMaxWidth().clickable { open = !open }, verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.adv_offline_title), Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold)
                Text(if (open) "▾" else "▸", style = MaterialTheme.typography.titleMedium)
            }
            HintText(stringResource(R.string.adv_offline_hint))
        } else {
            CardTitle(stringResource(titleRes))
        }
        // Tips and the disclaimer share this condition, so they are always shown or hidden
        // together.
        if (!back || open) {
            tips.forEach { t ->
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // A corner radius of 5dp on a 10dp box gives a full circle.
                    Box(Modifier.padding(top = 6.dp).size(10.dp).clip(RoundedCornerShape(5.dp)).background(
                        when (t.level) {
                            2 -> androidx.compose.ui.graphics.Color(0xFFB07A00)   // amarelo
                            3 -> MaterialTheme.colorScheme.error                 // vermelho
                            else -> androidx.compose.ui.graphics.Color(0xFF2E7D4F) // verde
                        }
                    ))
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(t.title, fontWeight = FontWeight.SemiBold)
                        Text(t.text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        if (!back || open) HintText(stringResource(R.string.adv_disclaimer))
    }
}

// Causas provaveis e checagem por sintoma, com nota extra conforme o perfil do carro.
@Composable
fun SymptomsCard(car: Car?) {
    // An empty string means no symptom is selected; it is saved across recreation.
    var pick by rememberSaveable { mutableStateOf("") }
    val p = Advice.profile(car)
    PCard {
        CardTitle(stringResource(R.string.sym_title))
        InfoHint(stringResource(R.string.sym_hint))
        val chips = Advice.SYMPTOMS.map { it.id to stringResource(it.title) }
        // Tapping the selected chip again clears the selection.
        ChoiceRow(chips, pick) { pick = if (pick == it) "" else it }
        val s = Advice.SYMPTOMS.find { it.id == pick }
        if (s != null) {
            BodyText(stringResource(s.text))
            // The extra note appears only when the car has a profile and this symptom has text for
            // that profile id.
            val add = p?.let { pr -> s.byProfile[pr.id]?.let { pr to it } }
            if (add != null) {
                val (pr, res) = add
                Text(stringResource(R.string.sym_for_car, stringResource(pr.name)), fontWeight = FontWeight.SemiBold)
                BodyText(stringResource(res))
            }
            HintText(stringResource(R.string.adv_disclaimer))
        }
    }
}

// Dicas na conclusao do dia.
@Composable
fun DayAdviceCard(day: TrackDay) {
    val ctx = LocalContext.current
    AdviceCard(Advice.forDay(ctx, day, Repo.car(day.carId)), R.string.adv_day_title)
}

// Dicas na conclusao da sessao de pratica.
@Composable
fun SessionAdviceCard(s: TrackSession) {
    val ctx = LocalContext.current
    val d = Repo.day(s.dayId)
    // If the day is not found, null is passed as the car.
    AdviceCard(Advice.forSession(ctx, s, d?.let { Repo.car(it.carId) }))
}
