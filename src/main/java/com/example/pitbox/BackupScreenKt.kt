package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.ui.DeleteGuardDialog
import org.json.JSONObject

@Composable
fun BackupScreen(onBack: () -> Unit, onWhere: () -> Unit = {}) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(stringResource(R.string.set_nas), onBack)
        // Keep the store's expert flag in step with the app setting.
        if (Nas.store.expert != Prefs.expert) {
            // Written only on a mismatch, so recomposition does not rewrite the store each pass.
            Nas.store.expert = Prefs.expert
        }
        ScreenColumn {
            PitBoxOwnZone()
        }
    }
}

@Composable
fun PitBoxOwnZone() {
    val ctx = LocalContext.current
    // Space section only once at least one store has reported in.
    if (Prefs.storeAt > 0L || BackupRoutes.cloudAt > 0L) {
        BkSection(stringResource(R.string.bk282_space), R.string.bk2_state_help) {
            if (Prefs.storeAt > 0L) {
                Text(
                    if (Prefs.nasKind == "nas") stringResource(R.string.bk2_nas)
                    else DavProviderName.of(Prefs.nasUrl1),
                    fontWeight = FontWeight.SemiBold,
                )
                SpaceBar(Prefs.storeUsed, Prefs.storeFree)
            }
            // The cloud bar also needs the cloud to be configured, not just a reported time.
            if (Prefs.cloudConfigured && BackupRoutes.cloudAt > 0L) {
                Text(DavProviderName.of(Prefs.cloudUrl), fontWeight = FontWeight.SemiBold)
                SpaceBar(BackupRoutes.cloudUsed, BackupRoutes.cloudFree)
            }
            // Progress shows only with a non-empty state and a total above zero.
            if (VideoNas.state.value.isNotEmpty() && VideoNas.countTotal.intValue > 0) {
                BodyText(VideoNas.progressText(ctx))
            }
        }
    }
    ConflictsCard()
    GuardCard()
    // Conflicts and pending deletions show even without a configured NAS.
    if (Prefs.nasConfigured) {
        BackupMatrixCard()
        BackupWhenCard()
        BkSection(stringResource(R.string.bk2_sync_title), R.string.bk2_sync_help) {
        }
    }
    BkSection(stringResource(R.string.bk2_tools_title), R.string.bk2_tools_help) {
    }
}

@Composable
private fun GuardCard() {
    NasGuard.guardState.intValue // recompose when the guard state changes
    val list = NasGuard.pending()
    var open by remember { mutableStateOf<JSONObject?>(null) }
    // An empty list draws nothing, so a dialog left open stays hidden until entries are pending
    // again; its state is remembered above this return and kept meanwhile.
    if (list.isEmpty()) return
    PCard {
        list.forEach { e ->
            TextButton(onClick = { open = e }) { guardCardRowContent(e, this) }
        }
    }
    open?.let { e ->
        val guard = NasGuard.check(e)
        DeleteGuardDialog(
            guard,
            { guardCardDeleteAction(e, { open = it }) },
            { guardCardCancelAction(e, { open = it }) },
        )
    }
}
