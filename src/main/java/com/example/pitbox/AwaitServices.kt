/*
 * Suspends the caller until awaiting the link's services value returns.
 */
package com.example.pitbox

suspend fun awaitServices(link: Ctek.Link) {
    link.services.await()
}
