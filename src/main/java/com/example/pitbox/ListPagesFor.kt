/*
 * Fetches the DevMode page after the given cursor, reading the filter's current value.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState

fun listPagesFor(after: String?, filter: MutableState<String?>): DevMode.Page? = DevMode.list(after, filter.value)
