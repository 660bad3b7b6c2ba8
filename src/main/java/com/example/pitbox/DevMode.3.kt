package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ligne d'un débrief dans la liste : icône du type, date (pastille et gras
 * si récent), début du compte rendu, n° / lot, et marqueurs journal / capture.
 */
@Composable
internal fun FeedbackRow(
    r: DevMode.Item,
    fresh: Boolean,
    now: ZonedDateTime?,
    todayW: String,
    yestW: String,
) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
        Text(
            DevMode.typeIcon(r.type),
            Modifier.padding(end = 10.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (fresh) {
                    Text("\u25cf ", color = Color(0xFFD93A32))
                }
                // now is force-unwrapped, so this row must only be composed once a current time is
                // set; a null now throws here.
                Text(
                    DevMode.prettyDate(r.date, now!!, todayW, yestW, PhoneTime.is24()),
                    fontWeight = if (fresh) FontWeight.Bold else FontWeight.Normal,
                )
            }
            Text(
                r.debut,
                fontWeight = if (fresh) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The arrow and settled lot appear only when lotRegle is non-empty.
            HintText(
                "n\u00b0 ${r.n} \u00b7 ${r.lot}" +
                    if (r.lotRegle.isNotEmpty()) " \u2192 ${r.lotRegle}" else ""
            )
        }
        // With neither journal nor capture the text is empty, but its padding still takes space.
        Text(
            (if (r.journal) "\ud83d\udcc4" else "") + (if (r.capture) "\ud83d\uddbc" else ""),
            Modifier.padding(start = 6.dp),
        )
    }
}

/** Applique le filtre `s` en tâche de fond. */
internal fun applyFeedbackFilter(
    scope: CoroutineScope,
    s: String,
    filter: MutableState<String>,
    items: MutableState<List<DevMode.Item>>,
    suite: MutableState<List<DevMode.Item>>,
) {
    // The filter load runs in the caller's scope, so it stops if that scope is cancelled.
    scope.launch { loadFeedback(s, filter, items, suite) }
}

/** Force un rechargement de la liste. */
internal fun bumpFeedbackReload(reload: MutableIntState) {
    // The value itself carries no meaning; each increment gives a new value, for example 3 to 4,
    // which is what requests the reload.
    reload.intValue = reload.intValue + 1
}

/**
 * Fermeture de la fiche : `changed` dit si elle a vraiment changé quelque
 * chose, pour ne recharger que dans ce cas.
 */
internal fun onFeedbackClosed(open: MutableState<Int?>, reload: MutableIntState, changed: Boolean) {
    open.value = null
    if (changed) {
        // Bumping the counter is the reload signal, so a close that changed nothing leaves the
        // list as it is.
        reload.intValue = reload.intValue + 1
    }
}
