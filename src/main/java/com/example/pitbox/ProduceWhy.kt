/*
 * Producer for Compose produceState that runs lookupWhy on Dispatchers.IO and publishes its text;
 * until then the state keeps its initial value.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<String>.produceWhy(ctx: Context, uri: Uri) {
    value = withContext(Dispatchers.IO) { lookupWhy(ctx, uri) }
}
