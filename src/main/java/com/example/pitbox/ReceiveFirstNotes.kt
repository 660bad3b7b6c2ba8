/*
 * Appends parsed pairs from link notes until part holds at least k.
 */
package com.example.pitbox

suspend fun receiveFirstNotes(part: ArrayList<Pair<Float, Float>>, k: Int, link: Ctek.Link) {
    while (part.size < k) part.addAll(Ctek.parse(link.notes.receive()))
}
