package ch.quavivia.nassync.ui

import androidx.compose.runtime.MutableState
import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.FormatInfo
import ch.quavivia.nassync.tech.FormatStore
import kotlin.coroutines.cancellation.CancellationException

suspend fun loadFormatAndDevices(state: MutableState<FormatState>, devices: MutableState<List<DeviceEntry>>) {
    try {
        val (c, root) = primary()
        val txt = c.getText(FormatStore.path(root)) // UNE lecture format.json
        // Absent file gives Missing and unparsable text gives Unreadable, so the two stay distinct
        // states.
        state.value = if (txt == null) FormatState.Missing
            else FormatInfo.parse(txt)?.let { FormatState.Ok(it) } ?: FormatState.Unreadable
        // Registry loads only after the format read succeeds; any throw other than cancellation ends
        // as Error with the exception class name.
        devices.value = Nas.registry(c, root) // liste des périphériques
    } catch (e: CancellationException) { throw e
    } catch (e: Throwable) { state.value = FormatState.Error(e.javaClass.simpleName) }
}
