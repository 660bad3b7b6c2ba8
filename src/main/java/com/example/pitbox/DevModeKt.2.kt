package com.example.pitbox

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.ZonedDateTime

// Feedback pane content: title, loading / offline / empty hints, the items grouped by state
// (the "closed" group folds open and shut), and the "more" and "refresh" buttons.
// Used here, declared elsewhere in this package:
//   @Composable fun renderItemBody(r: DevMode.Item, fresh: Boolean, now: ZonedDateTime, todayW: String, yestW: String)
//   fun onMoreClicked(scope: CoroutineScope, s: String, filter: MutableState<String>, items: MutableState<List<DevMode.Item>>, suite: MutableState<String?>)
//   fun onRefreshClicked(reload: MutableIntState)
@Composable
private fun FeedbackPane(
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    items: MutableState<List<DevMode.Item>>,
    showClosed: MutableState<Boolean>,
    open: MutableState<Int?>,
    now: ZonedDateTime,
    todayW: String,
    yestW: String,
    suite: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    filter: MutableState<String>,
    reload: MutableIntState,
) {
    ScreenTitle(stringResource(R.string.l316_pane_fb))
    if (busy.value) {
        androidx.compose.material3.CircularProgressIndicator()
    }
    // While a reload is running, the spinner replaces the offline message.
    if (failed.value && !busy.value) {
        GommeMsg(stringResource(R.string.l316_offline), Mood.CALM)
    }
    // The empty hint waits until loading is done and did not fail, so an empty list during a load
    // or after an error does not claim there is nothing.
    if (!busy.value && !failed.value && items.value.isEmpty()) {
        HintText(stringResource(R.string.l316_none))
    }
    // Groups are drawn in DevMode.GROUPS order, so an item whose group is not listed there is
    // never shown.
    val by = items.value.groupBy(DevMode::group)
    DevMode.GROUPS.forEach { g ->
        val gitems = by[g].orEmpty()
        if (gitems.isNotEmpty()) {
            // Any group other than the three named ones takes the closed title; the item count is
            // passed as the format argument.
            val title = stringResource(
                when (g) {
                    "answered" -> R.string.l349_g_answered
                    "todo" -> R.string.l349_g_todo
                    "doing" -> R.string.l349_g_doing
                    else -> R.string.l349_g_closed
                },
                gitems.size,
            )
            if (g == "closed") {
                androidx.compose.material3.TextButton(
                    onClick = { showClosed.value = !showClosed.value },
                ) {
                    androidx.compose.material3.Text(
                        (if (showClosed.value) "▾ " else "▸ ") + title,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The closed group only lists its items while unfolded.
                if (!showClosed.value) return@forEach
            } else {
                androidx.compose.material3.Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            gitems.forEach { r ->
                val fresh = (r.etat.ifEmpty { r.statut }) == "nouveau"
                ClickCard(onClick = { open.value = r.n }) { renderItemBody(r, fresh, now, todayW, yestW) }
            }
        }
    }
    val s = suite.value
    // The click uses s as read during this composition, not a later suite value.
    if (s != null) {
        PSecondaryButton(
            stringResource(R.string.l316_more),
            onClick = { onMoreClicked(scope, s, filter, items, suite) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Refresh stays available even while loading or offline.
    PSecondaryButton(
        stringResource(R.string.l316_refresh),
        onClick = { onRefreshClicked(reload) },
        modifier = Modifier.fillMaxWidth(),
    )
}
