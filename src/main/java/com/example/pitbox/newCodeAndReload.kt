/*
 * Requests a new code from FriendsOnline on the IO dispatcher, then refreshes the shared Compose
 * state holders through reload.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * reload starts only after newCode returns; if newCode throws, the exception propagates and reload
 * is skipped.
 */
internal suspend fun newCodeAndReload(
    scope: CoroutineScope, busy: MutableState<Boolean>, ctx: Context,
    state: MutableState<FriendsOnline.State?>, msg: MutableState<String?>, before: MutableState<Set<String>>,
    naming: MutableState<FriendsOnline.Friend?>
) { withContext(Dispatchers.IO) { FriendsOnline.newCode() }; reload(scope, busy, ctx, state, msg, before, naming) }
