/*
 * Fetches new entries from friends on the IO dispatcher, reports the outcome in msg, and then
 * reloads the dialog state through reload. It passes along the shared busy, st, before and naming
 * holders it was given.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// Načíta nové položky od priateľov mimo hlavného vlákna, zobrazí, koľko ich pribudlo, a obnoví stav dialógu.
internal suspend fun receiveNew(ctx: Context,
                                msg: MutableState<String?>,
                                scope: CoroutineScope,
                                busy: MutableState<Boolean>,
                                st: MutableState<FriendsOnline.State?>,
                                before: MutableState<Set<String>>,
                                naming: MutableState<FriendsOnline.Friend?>) {
    val added = withContext(Dispatchers.IO) { FriendsOnline.receive(ctx, force = true) }
    // An empty result shows the nothing-new text; otherwise the received text gets the count, e.g.
    // 3 for three new entries.
    msg.value =
        if (added.isEmpty()) ctx.getString(R.string.fo_nothing_new)
        else ctx.getString(R.string.fo_received_n, added.size)
    // The reload comes after the message is set, so the refreshed state is read after this receive
    // has finished.
    reload(scope, busy, ctx, st, msg, before, naming)
}
