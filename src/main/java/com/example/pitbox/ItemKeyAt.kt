/*
 * Turns a per-item key function into an index-based one, reading items[index] before calling key.
 */
package com.example.pitbox

class ItemKeyAt(
    private val key: kotlin.Function1<kotlin.Any?, kotlin.Any>,
    private val items: kotlin.collections.List<kotlin.Any?>
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
