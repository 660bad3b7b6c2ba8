/*
 * Checks the Claude key with a tiny five-token request, stores "ok" or the error kind in test,
 * then clears testing.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState

// Test de la clé lancé depuis la carte Claude.
suspend fun runClaudeTest(
    ctx: Context,
    test: MutableState<String>,
    testing: MutableState<Boolean>,
) {
    val r = ClaudeApi.ask(ctx, "Réponds seulement : OK", "Test de la clé PitBox.", listOf("user" to "Test"), maxTokens = 5)
    // A result that is not Ok is cast to Err, and its kind string replaces "ok".
    test.value = if (r is ClaudeApi.Result.Ok) "ok" else (r as ClaudeApi.Result.Err).kind
    testing.value = false
}
