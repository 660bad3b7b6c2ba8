/*
 * Stops sharing a FriendsOnline.Mine entry on the IO dispatcher, then refreshes the shared Compose
 * state holders through reload.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only m.sid is passed to unshare. reload waits for unshare to finish and is skipped if unshare
 * throws.
 */
internal suspend fun unshareAndReload(
    m: FriendsOnline.Mine, scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    state: MutableState<FriendsOnline.State?>, msg: MutableState<String?>, before: MutableState<Set<String>>,
    naming: MutableState<FriendsOnline.Friend?>
) { withContext(Dispatchers.IO) { FriendsOnline.unshare(m.sid) }; reload(scope, busy, ctx, state, msg, before, naming) }
