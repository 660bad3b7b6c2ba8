/*
 * Returns the JSON file path, creating the data folder in app files first.
 */
package com.example.pitbox

import android.content.Context
import java.io.File

object DataStore {
    fun file(ctx: Context) = File(File(ctx.filesDir, "data").apply { mkdirs() }, "pitbox.json")
}
