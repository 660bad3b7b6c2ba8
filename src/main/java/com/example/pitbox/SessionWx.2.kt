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
 * Обстановка на сессии ОДНОЙ строкой-иконкой (≤5, приоритет: осадки > ветер > мороз/жара >
 * пыль > облачность). Авто = по [WeatherTerm] (факты из отчёта). Ручная = те же иконки,
 * сохраняется в [TrackSession.wxManual] и перекрывает авто (КОРРЕКТНОСТЬ: не авто притворяется).
 */
object SessionWx {
    /** Все коды иконок (для ручного выбора и парсинга). */
    val ALL = listOf("RAIN", "SNOW", "WIND", "COLD", "HOT", "CLOUD", "CLEAR", "DUST")
    /** Код-подсказка (hint) локализуется через i18n. */
    fun label(c: String): Int = when (c) {
        "RAIN" -> R.string.wx_rain; "SNOW" -> R.string.wx_snow; "WIND" -> R.string.wx_wind
        "COLD" -> R.string.wx_cold; "HOT" -> R.string.wx_hot; "CLOUD" -> R.string.wx_cloud
        "CLEAR" -> R.string.wx_clear; "DUST" -> R.string.wx_dust; else -> R.string.mnu_other
    }

    private val PRIO = listOf("RAIN", "SNOW", "WIND", "COLD", "HOT", "CLOUD", "CLEAR", "DUST")

    /** Авто-коды сессии по лексике (приоритет факты отчёта). */
    fun auto(s: TrackSession): List<String> =
        listOfNotNull(
            if (s.wxRain) "RAIN" else null, if (s.wxSnow) "SNOW" else null,
            if (s.wxWind) "WIND" else null, if (s.wxHot) "HOT" else null,
            if (s.wxCold) "COLD" else null, if (s.wxDust) "DUST" else null,
            if ((s.wxSunny || s.wxClear) && !s.wxRain && !s.wxSnow && !s.wxDust) "CLEAR" else null,
            if (s.wxOvercast && !s.wxRain && !s.wxSnow && !s.wxDust) "CLOUD" else null,
        ).distinct()

    /** Эффективные коды: ручная переопределяет авто; ≤5 по приоритету. */
    fun of(s: TrackSession): List<String> {
        // A non-blank manual value always wins, and unknown codes are dropped. If none of its
        // codes are known, the result is empty and auto is not used.
        val src = if (s.wxManual.isBlank()) auto(s) else s.wxManual.split(",").filter { it in ALL }
        // Sorts by PRIO position and caps at 5. Example: auto RAIN,SNOW,WIND,HOT,COLD,DUST becomes
        // RAIN,SNOW,WIND,COLD,HOT, so DUST is cut.
        return src.sortedBy { PRIO.indexOf(it) }.take(5)
    }

    /** Применить ручной выбор (или вернуть авто, если пусто). */
    fun join(codes: List<String>): String =
        codes.filter { it in ALL }.sortedBy { PRIO.indexOf(it) }.take(5).joinToString(",")

    /**
     * Removing a code keeps the order as is. Adding one to a full list of 5 can drop that same
     * code if it ranks last, so the tap changes nothing.
     */
    fun toggle(cur: List<String>, c: String): List<String> =
        if (c in cur) cur - c else (cur + c).sortedBy { PRIO.indexOf(it) }.take(5)

    /** Ручной выбор (те же иконки), переопределяет авто; «↺ авто» — по отчёту. */
    val MANUAL = listOf("RAIN", "SNOW", "WIND", "COLD", "HOT", "CLOUD", "CLEAR", "DUST")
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
