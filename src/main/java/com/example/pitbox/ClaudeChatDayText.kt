package com.example.pitbox

import android.content.Context

// Contexte textuel du jour envoyé avec la discussion.
private fun dayText(ctx: Context, dayId: String): String = ClaudeContext.forDay(ctx, dayId)
