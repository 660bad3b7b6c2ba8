/*
 * Forwards a detail lookup for item n without switching dispatcher.
 */
package com.example.pitbox

private suspend fun devModeFeedbackDetail(n: Int): DevMode.Detail? {
    return DevMode.detail(n)
}
