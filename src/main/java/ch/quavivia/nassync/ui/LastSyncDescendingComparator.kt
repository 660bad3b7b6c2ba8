/*
 * Sorts device entries by lastSync, newest first, by swapping the compareValues arguments, so null
 * lastSync values sort last.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.tech.DeviceEntry
import kotlin.comparisons.compareValues

class LastSyncDescendingComparator : Comparator<DeviceEntry> {
    override fun compare(a: DeviceEntry, b: DeviceEntry) = compareValues(b.lastSync, a.lastSync)
}
