/*
 * Finishes an export: clears the busy flag, then reports failure, reports the saved file's name,
 * or shares the file with a day caption and dismisses.
 */
package com.example.pitbox

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

private fun pbxDialogRunResult(ok: Boolean, ctx: Context, save: Boolean, f: File?, dayId: String, onDismiss: () -> Unit, busy: MutableState<Boolean>, msg: MutableState<String>) {
    busy.value = false
    if (!ok) msg.value = ctx.getString(R.string.pbx_failed)
    else if (save) msg.value = ctx.getString(R.string.pbx_saved, f!!.name)
    else { Pbx.share(ctx, f!!, Pbx.caption(ctx, dayId)); onDismiss() }
}
