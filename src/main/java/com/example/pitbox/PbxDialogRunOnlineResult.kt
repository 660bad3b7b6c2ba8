/*
 * Turns an online-share result code into dialog feedback: on "ok" it toasts the recipient count
 * and dismisses the dialog, otherwise it shows an error message.
 */
package com.example.pitbox

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private fun pbxDialogRunOnlineResult(res: String, ctx: Context, onDismiss: () -> Unit, busy: MutableState<Boolean>, to: MutableState<Set<String>>, msg: MutableState<String>) {
    // Cleared before branching, so every outcome re-enables the dialog, including unknown codes.
    busy.value = false
    when (res) {
        "ok" -> {
            Toast.makeText(ctx, ctx.getString(R.string.fo_shared, to.value.size), Toast.LENGTH_LONG).show()
            onDismiss()
        }
        "full" -> msg.value = ctx.getString(R.string.fo_full)
        "quota" -> msg.value = ctx.getString(R.string.fo_quota)
        else -> msg.value = ctx.getString(R.string.fo_failed)
    }
}
