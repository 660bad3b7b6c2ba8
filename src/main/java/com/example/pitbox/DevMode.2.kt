package com.example.pitbox

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun FeedbackPane() {
    val ctx = LocalContext.current
    // Interdit captures et aperçu de la fenêtre tant que le panneau est affiché.
    DisposableEffect(Unit) { val w = (ctx as? android.app.Activity)?.window
        w?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); onDispose { w?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } }
    val items = remember { mutableStateOf<List<DevMode.Item>>(emptyList()) }
    val suite = remember { mutableStateOf<String?>(null) }
    val filter = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf<Int?>(null) }
    // Incrémenté à la fermeture du détail : relance le chargement de la liste.
    val reload = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Restarts whenever the filter or the reload counter changes; a load still running is
    // cancelled, so an older result does not overwrite a newer one.
    LaunchedEffect(filter.value, reload.value) {
        busy.value = true
        val p = withContext(Dispatchers.IO) { loadPage(filter.value) }
        // A null page counts as a failure and empties both the list and the suite instead of
        // keeping the previous ones.
        failed.value = (p == null)
        items.value = p?.items ?: emptyList()
        suite.value = p?.suite
        busy.value = false
    }

    val showClosed = remember { mutableStateOf(false) }
    val todayW = stringResource(R.string.l349_today)
    val yestW = stringResource(R.string.l349_yesterday)
    // Read again on every recomposition, not remembered.
    val now = java.time.ZonedDateTime.now()

    ScreenColumn { feedbackPaneContent(busy, failed, items, showClosed, open, now, todayW, yestW, suite, scope, filter, reload) }

    // Closing the detail always clears the selection; the list reloads only when the callback
    // reports a change.
    open.value?.let { n -> FeedbackDetail(n) { changed -> open.value = null; if (changed) reload.intValue++ } }
}

/**
 * Any unrecognised status string falls back to the "new" label.
 */
@Composable
private fun statutName(s: String): String = stringResource(when (s) {
    "nouveau" -> R.string.l316_st_new
    "lu" -> R.string.l316_st_read
    "en_cours" -> R.string.l316_st_doing
    "fait" -> R.string.l316_st_done
    "rejete" -> R.string.l316_st_rejected
    else -> R.string.l316_st_new
})
