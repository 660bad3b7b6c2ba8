/*
 * Pairs using the code and name on the IO dispatcher, then clears busy and sets the message from
 * the result.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun devModeCardSubmit(
    okTxt: String,
    err: Map<String, String>,
    code: MutableState<String>,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>
) {
    val r: String = withContext<String>(Dispatchers.IO, {
        DevMode.pair(code.value, name.value)
    })
    busy.value = false
    // An empty result means success; an error key missing from err gives a blank message.
    msg.value = if (r.isEmpty()) okTxt else (err.get(r) ?: "")
    // The code is cleared only after a successful pairing.
    if (r.isEmpty()) code.value = ""
}
