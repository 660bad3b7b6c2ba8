/*
 * Imports the user's own data, then reports on the main thread the imported count or that nothing
 * came in.
 */
package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ייבוא הנתונים *שלי*, ואז הודעה בממשק.
private suspend fun importMineAndReport(ctx: Context, p: PbxImport.Parsed, done: androidx.compose.runtime.MutableState<String?>) {
    val n = PbxImport.importMine(ctx, p)
    withContext(Dispatchers.Main) {
        // A zero or negative count picks the no-data message.
        done.value = if (n > 0) ctx.getString(R.string.pbxi_mine_done, n)
                     else ctx.getString(R.string.pbxi_mine_none)
    }
}
