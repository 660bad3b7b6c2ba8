@file:JvmName("SyncHostKt")

package ch.quavivia.nassync

/** Vorgabe für [SyncHost.MediaChoice]: die Radio-Auswahl der Medienquelle. */
@androidx.compose.runtime.Composable
fun DefaultMediaChoice(service: ch.quavivia.nassync.settings.OnlineService,
                       onChange: (ch.quavivia.nassync.settings.OnlineService) -> Unit) =
    ch.quavivia.nassync.ui.MediaRadio(service, onChange)
