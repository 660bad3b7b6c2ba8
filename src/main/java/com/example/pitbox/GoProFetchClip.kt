package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

// Baixa o clipe n da sessão na qualidade escolhida (full); onVideo recebe (uri, full) se o
// download trouxer um vídeo.
suspend fun goProFetchClip(ctx: Context, s: TrackSession, n: String,
                           full: MutableState<Boolean>, onVideo: (Uri, Boolean) -> Unit) {
    // Read once so onVideo gets the quality the fetch used, even if it changes meanwhile.
    val f = full.value
    GoProMedia.fetch(ctx, s, f, n)
        ?.let { onVideo(it, f) }
}
