package com.example.pitbox

import androidx.compose.runtime.MutableState

/** When zoomed in and the cursor time [at] lies outside the current view,
 *  recentres the view on it, keeping its width and clamping to [bounds]. */
internal suspend inline fun clampViewToCursor(at: Long?, bounds: Pair<Long, Long>, view: MutableState<Pair<Long, Long>>) {
    if (at != null) {
        val a = at
        val w = view.value.let { it.second - it.first }
        // Zoomed means the view is inside the bounds on either side.
        if (view.value.let { it.first > bounds.first || it.second < bounds.second } &&
            (a < view.value.first || a > view.value.second)
        ) {
            // Width 200 and cursor 1000 give 900..1100 before clamping.
            view.value = ObdZoom.clamp((a - w / 2), (a + w / 2), bounds.first, bounds.second)
        }
    }
}
