/*
 * Rotates backups with the flag set to true, then reports success carrying n unchanged.
 */
package ch.quavivia.nassync.ui

import ch.quavivia.nassync.Nas
import ch.quavivia.nassync.R

internal suspend fun rotateGuard(n: Int): Msg {
    val (c, root) = primary()
    Nas.backups.rotate(c, root, true)
    return Msg(Msg.Kind.OK, R.string.ns_guard_done, listOf(n))
}
