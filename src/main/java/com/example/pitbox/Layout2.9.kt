package com.example.pitbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Ekran, do którego należą aktualnie układane karty.
private val LocalCardScreen: ProvidableCompositionLocal<String> = compositionLocalOf { "" }

@Composable
fun OrderedCards(screen: String, two: Boolean, content: @Composable () -> Unit) {
    if (!Layout2.on) {
        if (two) {
            Column { content() }
        } else {
            content()
        }
        return
    }
    // Odczyt licznika, żeby zmiana kolejności wymusiła ponowną kompozycję.
    CardOrder.tick.intValue
    CardOrder.wide = two
    val saved = CardOrder.get(screen)
    val drag = CardOrder.drag.value
    val gap = with(LocalDensity.current) { 14.dp.roundToPx() }
    CompositionLocalProvider(LocalCardScreen provides screen, LocalHalfColumn provides two) {
        // A new policy instance is built whenever any key changes, which makes the stack
        // remeasure.
        val policy = remember(two, gap, saved, screen, drag) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Measure each card with minHeight 0 so a tall parent minimum does not stretch
                    // every card; each keeps its natural height.
                    val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }
                    // The width is the widest card, clamped to the incoming constraints, or 0 when
                    // there are no cards.
                    val width = constraints.constrainWidth(placeables.maxOfOrNull { it.width } ?: 0)
                    // Gaps go only between cards, so n cards take n-1 gaps. For example, three
                    // 100px cards with a 14px gap give 328px. With no cards, -1 is clamped to 0.
                    val height = placeables.sumOf { it.height } + gap * (placeables.size - 1).coerceAtLeast(0)
                    return layout(width, constraints.constrainHeight(height)) {
                        var y = 0
                        placeables.forEach {
                            it.placeRelative(0, y)
                            y += it.height + gap
                        }
                    }
                }
            }
        }
        Layout(content = content, measurePolicy = policy)
    }
}

@Composable
fun EditCardsButton(screen: String) {
    if (!Layout2.on) return
    // editing holds a single screen, so only one screen is in edit mode at a time.
    val on = CardOrder.editing.value == screen
    ToolButton(
        if (on) ToolIcons.Check else ToolIcons.Edit,
        stringResource(if (on) R.string.tb_done else R.string.tb_edit),
        remember(on, screen) { { CardOrder.editing.value = if (on) null else screen } },
        on,
    )
}

@Composable
fun EditCardsBanner(screen: String) {
    // The banner is shown only on the screen currently being edited.
    if (!Layout2.on || CardOrder.editing.value != screen) return
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.tb_edit),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            EditCardsButton(screen)
        }
    }
}
