package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ייבוא נתונים *של חבר* תחת כינוי ("?" אם ריק), ואז הודעה בממשק.
private suspend fun importFriendAndReport(
    ctx: Context,
    p: PbxImport.Parsed,
    pseudo: androidx.compose.runtime.MutableState<String>,
    done: androidx.compose.runtime.MutableState<String?>,
) {
    val label = pseudo.value.ifBlank { "?" }
    // A blank pseudo imports under "?".
    PbxImport.importFriend(ctx, p, label)
    withContext(Dispatchers.Main) {
        // The message names the label the data was imported under.
        done.value = ctx.getString(R.string.pbxi_friend_done, label)
    }
}
