package ch.quavivia.nassync.ui

import kotlin.coroutines.cancellation.CancellationException

/**
 * Catching Throwable turns any error into its class name; coroutine cancellation is rethrown.
 */
internal suspend fun runGuarded(block: suspend () -> List<String>): List<String> =
    // Throwable (pas Exception) : toute erreur devient le nom de sa classe
    try { block() } catch (e: CancellationException) { throw e } catch (e: Throwable) { listOf(e.javaClass.simpleName) }
