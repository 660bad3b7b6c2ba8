package com.example.pitbox

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carte de statistiques d'une voiture : jours/sessions, km et duree roulee,
 * records (vitesse, freinage, acceleration, latero) et meilleur tour par piste.
 */
@Composable
fun CarStatsCard(carId: String) {
    val ctx = LocalContext.current
    val carDays = Repo.daysOf(carId)
    // No days for this car: the card renders nothing at all.
    if (carDays.isEmpty()) return
    val data = Repo.data
    // Keyed on Repo.data, so the stats are recomputed whenever the data object changes.
    val st = remember(data) { CarStats.of(carDays, Repo.data.sessions) }
    // Keyed on carId only: switching cars resets the value to null until the new computation ends.
    var acc by remember(carId) { mutableStateOf<CarStats.Top?>(null) }
    // L'acceleration est calculee en arriere-plan ; en cas d'erreur elle n'est pas affichee.
    LaunchedEffect(carId) {
        // Runs on the IO dispatcher so the computation stays off the main thread.
        acc = withContext(Dispatchers.IO) {
            runCatching { CarStats.accel(ctx, carDays, Repo.data.sessions) }.getOrNull()
        }
    }
    PCard {
        CardTitle(stringResource(R.string.cs_title))
        BodyText(stringResource(R.string.cs_counts, st.days, st.sessions))
        // Distance and duration are shown together, only when the distance is positive.
        if (st.km > 0) BodyText(stringResource(R.string.cs_km, st.km.toInt(),
            "%dh%02d".format(st.ms / 3600000, (st.ms / 60000) % 60)))
        st.vmax?.let { BodyText(stringResource(R.string.cs_vmax, it.value.toInt(), where(it))) }
        st.brake?.let { BodyText(stringResource(R.string.cs_brake, "%.2f".format(it.value), where(it))) }
        acc?.let { BodyText(stringResource(R.string.cs_accel, "%.2f".format(it.value), where(it))) }
        st.lat?.let { BodyText(stringResource(R.string.cs_lat, "%.2f".format(it.value), where(it))) }
        if (st.bestByTrack.isNotEmpty()) {
            Text(stringResource(R.string.cs_best_title), fontWeight = FontWeight.SemiBold)
            st.bestByTrack.forEach { (track, lap) ->
                Row(Modifier.fillMaxWidth()) {
                    Text(track, Modifier.weight(1f))
                    Text(Units.lap(lap), fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** Piste et date du record, separees par un point median ; les parties vides sont omises. */
private fun where(t: CarStats.Top) =
    listOf(t.track, t.date.prettyDate(FormatStyle.MEDIUM).takeIf { t.date.isNotBlank() } ?: "")
        .filter { it.isNotBlank() }.joinToString(" · ")

/** Champ de recherche du garage. */
@Composable
fun GarageSearch(q: String, onQ: (String) -> Unit) {
    OutlinedTextField(q, onQ, Modifier.fillMaxWidth(),
        placeholder = { Text(stringResource(R.string.search_hint)) },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        singleLine = true)
}
