package com.example.pitbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// The app's design kit: texts, buttons, choice and form rows shared by every screen.
// PCard and CardTitle live in Layout2.kt beside the fold card they render through.

/** Secondary line: small, muted. */
@Composable
fun HintText(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
fun BodyText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}

/** Text of a string resource, e.g. a button label. */
@Composable
fun Lbl(resId: Int) {
    Text(stringResource(resId))
}

@Composable
fun PButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

@Composable
fun PSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

/** Full-width button in a fixed colour; [dark] draws its text dark (for a light colour). */
@Composable
fun PBtn(text: String, color: Color, dark: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = if (dark) Graphite else Color.White),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Small busy spinner, [n] dp wide. */
@Composable
fun PSpin(n: Int, color: Color) {
    CircularProgressIndicator(Modifier.size(n.dp), color = color, strokeWidth = 2.dp)
}

/** Buttons side by side. */
@Composable
fun ButtonRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** One choice among [options] (value to label); the selected one is highlighted. */
@Composable
fun <T> ChoiceRow(options: List<Pair<T, String>>, selected: T, onChange: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (v, label) ->
            FilterChip(selected = v == selected, onClick = { onChange(v) }, label = { Text(label) })
        }
    }
}

/** Label (and optional hint) with a switch at the end. */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit, hint: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label)
            if (hint != null) HintText(hint)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Setting title (and optional note) with its control at the end. */
@Composable
fun SettingRow(titleRes: Int, noteRes: Int?, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(stringResource(titleRes))
            if (noteRes != null) HintText(stringResource(noteRes))
        }
        content()
    }
}

@Composable
fun SettingSlider(labelRes: Int, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(stringResource(labelRes))
        Slider(value = value, onValueChange = onChange, valueRange = range)
    }
}

@Composable
fun SettingTextField(labelRes: Int, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(stringResource(labelRes)) })
}

@Composable
fun LabeledTextField(label: String, value: String, onChange: (String) -> Unit, minLines: Int) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), minLines = minLines, label = { Text(label) })
}

/** Number typed as text (a comma is allowed); the caller parses it. */
@Composable
fun NumField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value, onChange, modifier, singleLine = true, label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}

/** Tappable card for list items. */
@Composable
fun ClickCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Texts of a dialog's confirm and dismiss buttons. */
@Composable
fun confirmLabel() {
    Text(stringResource(R.string.confirm))
}

@Composable
fun dismissLabel() {
    Text(stringResource(R.string.cancel))
}
