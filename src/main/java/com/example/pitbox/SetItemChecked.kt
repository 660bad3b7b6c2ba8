/*
 * Writes a supplied checked value into the shared snapshot map under item.key, so items with equal
 * keys share one entry.
 */
package com.example.pitbox

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SetItemChecked(
    private val checked: SnapshotStateMap<String, Boolean>,
    private val item: OrphanItems.Item
) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
    override fun invoke(v: Boolean) {
        checked[item.key] = v
    }
}
