/*
 * Appends whole parsed batches from link notes until part reaches k, possibly exceeding it.
 */
package com.example.pitbox

suspend fun receiveSecondNotes(part: ArrayList<Pair<Float, Float>>, k: Int, link: Ctek.Link) {
    while (part.size < k) part.addAll(Ctek.parse(link.notes.receive()))
}
