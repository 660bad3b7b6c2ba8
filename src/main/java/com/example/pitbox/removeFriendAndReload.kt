package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// --- Actions (opérations bloquantes lancées via withContext(Dispatchers.IO) dans la coroutine) ---------------

internal suspend fun removeFriendAndReload(
    f: FriendsOnline.Friend, scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    state: MutableState<FriendsOnline.State?>, msg: MutableState<String?>, before: MutableState<Set<String>>,
    naming: MutableState<FriendsOnline.Friend?>
) { withContext(Dispatchers.IO) { FriendsOnline.remove(f.box) }; reload(scope, busy, ctx, state, msg, before, naming) }
