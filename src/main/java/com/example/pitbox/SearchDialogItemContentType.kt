/*
 * Maps a list index to its item's content type using the given function.
 */
package com.example.pitbox

private class SearchDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
