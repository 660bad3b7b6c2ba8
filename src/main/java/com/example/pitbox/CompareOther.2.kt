package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.FormatStyle

/**
 * Sessions des autres références de la comparaison multi-tours, indexées
 * par slot. Vide par défaut.
 */
val LocalCompare = staticCompositionLocalOf<List<TrackSession>> { emptyList() }

/** Nom de tour conscient d'une référence autre : pseudo de l'ami ou numéro
 *  de session, suivi du tour. Renvoie `own` si la clé ne désigne pas un slot
 *  de comparaison ou si la session du slot est absente. */
@Composable
fun compareLapName(key: Int, own: String): String {
    // A negative slot means the key is not a comparison slot.
    val slot = CompareOther.slotOf(key)
    if (slot < 0) return own
    // getOrNull covers a slot index beyond the sessions provided, e.g. slot 2 when only two
    // sessions are given.
    val o = LocalCompare.current.getOrNull(slot) ?: return own
    return if (FriendDays.isFriend(o.id))
        stringResource(R.string.cmp_lap_friend, FriendDays.pseudoOf(o.id), CompareOther.lapOf(key))
    else
        stringResource(R.string.cmp_lap_other, o.number, CompareOther.lapOf(key))
}

/** Une session de la comparaison multi-tours : pseudo ami + date + session +
 *  meilleur tour, suivis des icônes météo de la session. */
@Composable
fun CompareSessionLine(o: TrackSession, modifier: Modifier = Modifier) {
    // The day can be missing; the date is then left out.
    val d = Repo.day(o.dayId)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pseudo is kept only for a friend's session with a non-blank pseudo. Null parts are
        // dropped before joining, so no empty " · " segments appear.
        val pseudo = FriendDays.pseudoOf(o.id).takeIf { FriendDays.isFriend(o.id) && it.isNotBlank() }
        val date = d?.date?.takeIf { it.isNotBlank() }?.let { prettyDate(it, FormatStyle.MEDIUM) }
        Text(listOfNotNull(
            pseudo?.let { "👥 $it" },
            date,
            stringResource(R.string.session_title, o.number),
            o.bestLap?.let { stringResource(R.string.cmp_best, Units.lap(it)) },
        ).joinToString(" · "), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge)
        SessionWxIcons(o)
    }
}

/** Picker d'une session à placer dans un slot libre du tableau multi-tours,
 *  hors sessions déjà comparées. Dialogue scrollable. */
@Composable
fun CompareOtherPicker(s: TrackSession, slots: SnapshotStateList<String>) {
    // Recalculé quand la session change, que le nombre de sessions de
    // Repo.data change ou que la liste des amis change.
    val all = remember(s.id, Repo.data.sessions.size, FriendDays.all.value) {
        // Candidates come from FriendDays.withFriends(Repo.data), not Repo.data alone, which is
        // why the friend list is a remember key.
        CompareOther.candidates(FriendDays.withFriends(Repo.data), s)
    }
    // Without candidates nothing is drawn, not even the button.
    if (all.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    // The add button only shows while a slot is free. The candidate list is still built, so the
    // dialogue can keep its state.
    if (CompareOther.freeSlot(slots) >= 0) {
        PSecondaryButton(stringResource(R.string.cmp_add), { open = true },
            Modifier.fillMaxWidth())
    }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.cmp_add)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                HintText(stringResource(R.string.cmp_pick_hint))
                // Un clic place la session dans le premier slot libre puis
                // ferme le dialogue.
                all.filter { it.id !in slots }.forEach { other ->
                    CompareSessionLine(other,
                        Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable {
                            // Reads the free slot again at click time, since the slots may have
                            // filled after this line was composed. With no free slot nothing is
                            // placed, but the dialogue still closes.
                            val free = CompareOther.freeSlot(slots); if (free >= 0) slots[free] = other.id
                            open = false
                        }.padding(vertical = 6.dp))
                }
            }
        },
    )
}
