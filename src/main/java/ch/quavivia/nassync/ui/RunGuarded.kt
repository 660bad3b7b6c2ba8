package ch.quavivia.nassync.ui

/**
 * Catching Throwable also swallows coroutine cancellation, returning its class name instead.
 */
internal suspend fun runGuarded(block: suspend () -> List<String>): List<String> =
    // Throwable (pas Exception) : toute erreur devient le nom de sa classe
    try { block() } catch (e: Throwable) { listOf(e.javaClass.simpleName) }
