package com.example.pitbox

import android.content.Context

// Constrói a sessão do HUD (telemetria) da sessão escolhida; null se a leitura falhar.
internal fun videoCardHudSession(ctx: Context, s: TrackSession) =
    runCatching { HudData.build(ctx, s) }.getOrNull()
