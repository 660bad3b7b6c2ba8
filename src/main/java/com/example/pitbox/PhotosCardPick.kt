/*
 * Adds picked photos on the IO dispatcher, appends them to the stored day, then logs the count.
 */
package com.example.pitbox

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ajoute les photos sélectionnées à la journée dayId. */
suspend fun addPhotosToDay(dayId: String, us: List<Uri>, ctx: Context) {
    // URIs whose Photos.add result is null are dropped, so ns may be shorter than us.
    val ns = withContext(Dispatchers.IO) { us.mapNotNull { Photos.add(ctx, it) } }
    // Skips saving when nothing was added or no day matches; the log still runs.
    if (ns.isNotEmpty()) Repo.day(dayId)?.let { Repo.saveDay(it.copy(photos = it.photos + ns)) }
    RunLog.i("photos", "${ns.size} photo(s) ajoutée(s) à la journée")
}
