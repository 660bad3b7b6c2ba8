package ch.quavivia.nassync.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Exécute un travail de service dans [scope] et retourne son Msg de résultat
 * (null si aucun message). Avec await(), une exception remonte à l'appelant.
 */
internal class WorkRunner(private val block: suspend () -> Msg?) {
    suspend operator fun invoke(scope: CoroutineScope): Msg? {
        val r = scope.async { block() }
        return r.await()
    }
}
