package ch.quavivia.nassync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ch.quavivia.nassync.R
import ch.quavivia.nassync.settings.OnlineService

/** A string resource passed as a [Msg] argument, resolved when the message is shown. */
data class Res(val id: Int)

/** The text of a [Msg], with its [Res] arguments resolved. */
@Composable
fun msgText(msg: Msg): String {
    val args = msg.args.map { if (it is Res) stringResource(it.id) else it }
    return stringResource(msg.res, *args.toTypedArray())
}

/** A settings card: a padded column of its content. */
@Composable
fun NCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun NTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun NHint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A tinted box by [kind] with its text and optional content below it. */
@Composable
fun InfoBox(kind: Msg.Kind, text: String, content: (@Composable ColumnScope.() -> Unit)? = null) {
    val cs = MaterialTheme.colorScheme
    val (bg, fg) = when (kind) {
        Msg.Kind.OK -> cs.primaryContainer to cs.onPrimaryContainer
        Msg.Kind.WARN -> cs.tertiaryContainer to cs.onTertiaryContainer
        Msg.Kind.ERR -> cs.errorContainer to cs.onErrorContainer
        Msg.Kind.INFO -> cs.surfaceVariant to cs.onSurfaceVariant
    }
    Surface(Modifier.fillMaxWidth(), color = bg, contentColor = fg, shape = MaterialTheme.shapes.small) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            content?.invoke(this)
        }
    }
}

@Composable
fun CheckRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(enabled = enabled) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onChange(it) }, enabled = enabled)
        Text(label)
    }
}

@Composable
fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label)
    }
}

/** A card header that folds its card: title, summary and the fold mark. */
@Composable
fun FoldHeader(title: String, summary: String, open: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            NTitle(title)
            if (summary.isNotEmpty()) NHint(summary)
        }
        Text(if (open) "▲" else "▼")
    }
}

/** A coloured round status mark. */
@Composable
fun Dot(color: Color, mark: String) {
    Box(Modifier.size(28.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(mark, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/** What an online service receives: data with photos and videos, or data only. */
@Composable
fun MediaRadio(service: OnlineService, onChange: (OnlineService) -> Unit) {
    Text(stringResource(R.string.ns_on_what), style = MaterialTheme.typography.labelLarge)
    RadioRow(stringResource(R.string.ns_on_data_media), service.media) { onChange(service.copy(media = true)) }
    RadioRow(stringResource(R.string.ns_on_data_only), !service.media) { onChange(service.copy(media = false)) }
    NHint(stringResource(R.string.ns_on_what_info))
}
