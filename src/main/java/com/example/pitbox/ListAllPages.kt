/*
 * Fetches the first DevMode page, using the filter's current value.
 */
package com.example.pitbox

import androidx.compose.runtime.MutableState

fun listAllPages(filter: MutableState<String?>): DevMode.Page? = DevMode.list(null, filter.value)
