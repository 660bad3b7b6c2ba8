/*
 * Suspends until the deferred completes, then returns its bytes or rethrows its failure.
 */
package com.example.pitbox

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitLinkBytes(deferred: CompletableDeferred<ByteArray>): ByteArray = deferred.await()
