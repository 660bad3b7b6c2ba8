package com.example.pitbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Screen frame: header (in the top bar on wide screens, see WideHeader), scrolling page column,
// page title and the top bar's tool buttons.

@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) = ScreenHeaderAction(title, onBack, null)

/**
 * Back arrow, title and an optional action. The header is registered with [WideHeader] while the
 * screen is shown; on a wide screen the top bar draws it ([WideHeaderContent]) instead of the page.
 */
@Composable
fun ScreenHeaderAction(title: String, onBack: () -> Unit, action: (@Composable () -> Unit)?) {
    val owner = remember { Any() }
    SideEffect { WideHeader.set(owner, title, onBack, action) }
    DisposableEffect(owner) { ScreenHeaderDispose(owner) }
    if (!isWide()) HeaderRow(title, onBack, action, null, Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp))
}

/** The top bar's part on a wide screen: the header of the screen shown last, if any. */
@Composable
fun WideHeaderContent(modifier: Modifier = Modifier) {
    val e = WideHeader.top()
    if (e == null) Row(modifier) {} else HeaderRow(e.title, e.onBack, e.action, e.onTitle, modifier)
}

@Composable
private fun HeaderRow(
    title: String,
    onBack: (() -> Unit)?,
    action: (@Composable () -> Unit)?,
    onTitle: (() -> Unit)?,
    modifier: Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
        }
        Text(
            title,
            Modifier.weight(1f).then(if (onTitle != null) Modifier.clickable(onClick = onTitle) else Modifier),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        action?.invoke()
    }
}

/** A page's scrolling column. */
@Composable
fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun ScreenTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

/** Icons of the top bar's tool buttons. */
object ToolIcons {
    val Lock: ImageVector get() = Icons.Filled.Lock
    val LockOpen: ImageVector get() = Icons.Filled.LockOpen
    val collapse: ImageVector get() = Icons.Filled.UnfoldLess
    val expand: ImageVector get() = Icons.Filled.UnfoldMore
    val search: ImageVector get() = Icons.Filled.Search
    val Check: ImageVector get() = Icons.Filled.Check
    val Edit: ImageVector get() = Icons.Filled.Edit
    val sync: ImageVector get() = Icons.Filled.Sync
}

/** Icon button of the top bar; [active] shows it filled (e.g. edit mode on). */
@Composable
fun ToolButton(icon: ImageVector, label: String, onClick: () -> Unit, active: Boolean = false) {
    if (active) FilledTonalIconButton(onClick = onClick) { Icon(icon, label) }
    else IconButton(onClick = onClick) { Icon(icon, label) }
}
