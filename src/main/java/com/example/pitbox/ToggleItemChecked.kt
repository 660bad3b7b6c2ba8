/*
 * Flips the item's checked entry in the shared map; a missing entry counts as false, so the first
 * toggle stores true.
 */
package com.example.pitbox

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class ToggleItemChecked(
    private val checked: SnapshotStateMap<String, Boolean>,
    private val item: OrphanItems.Item
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        checked[item.key] = !(checked[item.key] ?: false)
    }
}
