/*
 * Callback that stores its captured item as the current watch selection, replacing whatever was
 * selected before.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState

internal class SelectWatchItem(
    private val item: OrphanItems.Item,
    private val watch: MutableState<OrphanItems.Item?>
) : kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        watch.value = item
    }
}
