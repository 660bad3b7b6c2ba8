/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package com.example.pitbox

class ItemContentTypeAt(
    private val contentType: kotlin.Function1<kotlin.Any?, kotlin.Any>,
    private val items: kotlin.collections.List<kotlin.Any?>
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: Int): Any {
        // An index outside 0 until items.size throws instead of returning a type.
        return contentType(items[index])
    }
}
