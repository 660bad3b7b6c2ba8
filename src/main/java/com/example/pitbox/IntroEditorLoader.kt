/*
 * Fills the intro editor's state with HUD data built from the session, or null if building throws,
 * and a background frame taken from the video.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun loadIntroEditor(context: Context, video: android.net.Uri, session: TrackSession, hudState: MutableState<HudSession?>, backgroundState: MutableState<android.graphics.Bitmap?>) {
    val hudSession = runCatching { HudData.build(context, session) }.getOrNull()
    hudState.value = hudSession
    backgroundState.value = IntroRender.frameOf(context, video, null)
}
