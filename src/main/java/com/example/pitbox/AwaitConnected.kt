/*
 * Suspends the caller until awaiting the link's connected value returns.
 */
package com.example.pitbox

suspend fun awaitConnected(link: Ctek.Link) {
    link.connected.await()
}
