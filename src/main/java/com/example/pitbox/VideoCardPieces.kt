package com.example.pitbox

import android.content.Context
import android.net.Uri

// Duração total do vídeo em ms.
internal fun videoCardPieces(ctx: Context, u: Uri) = Montage.durationMs(ctx, u)
