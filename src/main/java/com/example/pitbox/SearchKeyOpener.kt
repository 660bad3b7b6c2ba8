/*
 * When invoked, passes the single key to Folds.focus, then calls onClose.
 */
package com.example.pitbox

private class SearchKeyOpener(private val k: String, private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { Folds.focus(listOf(k)); onClose() }
}
