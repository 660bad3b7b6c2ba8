package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Représentation météo d'une session : une icône simple (soleil / nuage /
 * bruine / pluie), jusqu'à 3 que l'on peut cumuler (ex. soleil + nuage).
 * L'automatique (météo) propose celles présentes, et l'utilisateur peut les
 * activer/désactiver. Le choix est stocké dans `wxManual` (séparé par des
 * virgules) et prime sur l'automatique.
 */
object SessionWx {
    const val MAX = 3
    val MANUAL = listOf("sun", "cloud", "drizzle", "rain")

    /**
     * Any key other than sun, drizzle or rain gets the cloud label.
     */
    fun label(k: String) = when (k) {
        "sun" -> R.string.wx_sun
        "drizzle" -> R.string.wx_drizzle
        "rain" -> R.string.wx_rain
        else -> R.string.wx_cloud
    }

    /** Icônes distinctes (dans l'ordre des codes) présentes dans une météo. */
    fun fromCodes(codes: List<Int>): List<String> {
        val out = mutableListOf<String>()
        for (c in codes) {
            if (c < 0) continue
            val k = Weather.icon(c)
            if (k !in out) out.add(k)
        }
        // au-delà de 3 : on garde la première puis les plus pluvieuses
        if (out.size > MAX) {
            val wet = listOf("storm", "rain", "snow", "drizzle", "fog", "cloud", "partly", "sun")
            // Keeps the first icon plus the wettest others, then restores code order. E.g. [sun,
            // cloud, fog, rain] gives [sun, fog, rain]. A key missing from wet has index -1 and
            // sorts first.
            val keep = (listOf(out.first()) + out.drop(1).sortedBy { wet.indexOf(it) }).take(MAX).toSet()
            return out.filter { it in keep }
        }
        return out
    }

    fun parse(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX)

    /**
     * Dedups and caps, so parse() of the stored string returns the same list.
     */
    fun join(l: List<String>): String = l.distinct().take(MAX).joinToString(",")

    /** Sélection effective d'une session (manuelle sinon auto, cappée à 3). */
    fun of(s: TrackSession): List<String> {
        // le choix manuel est prioritaire
        if (s.wxManual.isNotBlank()) return parse(s.wxManual)
        val w = s.weather ?: return emptyList()
        // Falls back to the main code when the code list yields nothing.
        val auto = fromCodes(w.codes).ifEmpty { if (w.code >= 0) listOf(Weather.icon(w.code)) else emptyList() }
        return auto
    }

    /** Active/désactive un marqueur (sans dépasser 3). */
    fun toggle(cur: List<String>, k: String): List<String> =
        if (k in cur) cur - k else (cur + k).take(MAX)
}

/** Строка иконок обстановки сессии; ничего не рисует, если кодов нет. */
@Composable
fun SessionWxIcons(s: TrackSession, size: Dp = 18.dp) {
    val l = SessionWx.of(s)
    // Returns before Row, so no empty spaced row is laid out.
    if (l.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        l.forEach { WeatherIcon(it, size) }
    }
}

/** Ручной выбор обстановки: чипы-иконки, сброс на авто и подсказка. */
@Composable
fun SessionWxEditor(s: TrackSession) {
    // When manual is blank, cur holds auto codes, so every use below checks wxManual first.
    val cur = SessionWx.of(s)
    Text(stringResource(R.string.wx_title), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The first tap in auto mode starts from an empty list, so auto codes are not copied into
        // manual. Turning off the last manual code saves "", which goes back to auto.
        SessionWx.MANUAL.forEach { k ->
            FilterChip(
                // Отмечены только коды ручного выбора, авто не подсвечивается.
                selected = k in cur && s.wxManual.isNotBlank(),
                onClick = {
                    val base = if (s.wxManual.isNotBlank()) cur else emptyList()
                    Repo.saveSession(s.copy(wxManual = SessionWx.join(SessionWx.toggle(base, k))))
                },
                label = { Text(stringResource(SessionWx.label(k))) },
                modifier = Modifier.heightIn(min = 44.dp),
                leadingIcon = { WeatherIcon(k, 18.dp) },
            )
        }
    }
    if (s.wxManual.isNotBlank()) {
        // An empty string is what of() treats as auto mode.
        TextButton(onClick = { Repo.saveSession(s.copy(wxManual = "")) }) {
            Text(stringResource(R.string.wx_auto))
        }
    }
    InfoHint(stringResource(R.string.wx_hint))
}
