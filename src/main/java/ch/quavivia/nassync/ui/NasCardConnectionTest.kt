/*
 * Runs the connection test on the IO dispatcher, then, back in the caller's context, clears busy,
 * appends the diagnostics and publishes any unknown certificate. Only a successful result saves an
 * adopted base folder as the share prefix, confirms the returned pins and tells the host that
 * settings changed.
 */
package ch.quavivia.nassync.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ch.quavivia.nassync.R
import ch.quavivia.nassync.SyncHost
import ch.quavivia.nassync.address.NasAddress
import ch.quavivia.nassync.net.NasResult
import ch.quavivia.nassync.settings.NasStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the full connection test, prints its diagnostics, and on success persists the
 * returned sync folder and confirms the certificate pins.
 */
internal suspend fun runConnectionTest(
    msgs: SnapshotStateList<Msg>,
    store: NasStore,
    host: SyncHost,
    a2On: MutableState<Boolean>,
    a2: MutableState<NasAddress>,
    busy: MutableState<Boolean>,
    cert: MutableState<NasResult.CertUnknown?>,
    folder: MutableState<String>,
) {
    val out =
        withContext(Dispatchers.IO) {
            // Labels hold one entry, or two when the second address is switched on and not empty.
            val labels =
                listOfNotNull(
                    R.string.ns_addr_main,
                    if (a2On.value && !a2.value.isEmpty) R.string.ns_addr_second else null,
                )
            ConnectionTest.run(store.nasConfig(), labels)
        }
    busy.value = false
    msgs.addAll(out.messages)
    cert.value = out.unknownCert

    if (out.ok) {
        // With no adopted base, the folder and the share prefix stay unchanged.
        out.adoptedBase?.let {
            folder.value = it
            store.update { s -> s.copy(sharePrefix = it) }
        }
        store.confirmPins(out.pins)
        host.settingsChanged()
    }
}
