/*
 * Retires a device through DeviceRegistry on the primary connection; returns a single
 * retired-device message, or an empty list when retire returns false.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R
import ch.quavivia.nassync.tech.DeviceEntry
import ch.quavivia.nassync.tech.DeviceRegistry

suspend fun retireDevice(d: DeviceEntry): List<String> {
    val (c, root) = primary()
    if (!DeviceRegistry.retire(c, root, d)) return emptyList()
    return listOf(Nas.app.getString(R.string.ns_dev_retired, d.name))
}
