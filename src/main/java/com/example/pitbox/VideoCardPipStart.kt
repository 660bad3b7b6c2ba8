package com.example.pitbox

import android.content.Context
import android.net.Uri

// Início de gravação do vídeo da lente de foco, lido do arquivo.
internal fun videoCardPipStart(ctx: Context, triple: Triple<String, String, Long>) =
    VideoOverlay.recordedAt(ctx, Uri.parse(triple.second))
