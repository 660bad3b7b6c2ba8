/*
 * When invoked, stores the hit in SearchNav.go, then calls onClose.
 */
package com.example.pitbox

internal class SearchHitOpener(private val h: Search.Hit, private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { SearchNav.go.value = h; onClose() }
}
