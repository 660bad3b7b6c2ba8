package com.example.pitbox

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Local shorthand for Compose's AwaitPointerEventScope.awaitPointerEvent. */
internal suspend fun AwaitPointerEventScope.awaitEvent(): PointerEvent =
    awaitPointerEvent()
