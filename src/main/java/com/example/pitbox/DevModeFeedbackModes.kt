/*
 * Returns the result of DevMode.modeles() directly, on the caller's dispatcher.
 */
package com.example.pitbox

private suspend fun devModeFeedbackModes(): List<String> {
    return DevMode.modeles()
}
