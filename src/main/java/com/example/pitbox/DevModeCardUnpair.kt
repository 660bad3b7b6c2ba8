/*
 * Unpairs on the IO dispatcher, suspending until the call returns.
 */
package com.example.pitbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun devModeCardUnpair() {
    withContext(Dispatchers.IO, { DevMode.unpair() })
}
