/*
 * Calls FriendsOnline.savePseudo on the IO dispatcher and returns whatever it returns.
 */
package com.example.pitbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePseudoInBackground(p: String) = withContext(Dispatchers.IO) { FriendsOnline.savePseudo(p) }
