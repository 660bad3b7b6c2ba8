/*
 * Turns a list index into its item's key using the given function.
 */
package com.example.pitbox

private class SearchDialogItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
