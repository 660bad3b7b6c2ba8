package com.example.pitbox

import android.content.Context
import android.net.Uri

// Tamanho do vídeo (largura, altura).
internal fun videoCardSize(ctx: Context, u: Uri) = VideoOverlay.size(ctx, u)
