package com.example.pitbox

import android.content.Context

/** Texte de contexte de la journée [dayId], fourni par ClaudeContext. */
private suspend fun dayText(ctx: Context, dayId: String) =
    ClaudeContext.forDay(ctx, dayId)
