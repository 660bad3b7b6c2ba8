/*
 * Reads a car through Ctek.readNow and logs why a read failed, then on the main thread clears
 * Ctek.busy and increments Ctek.tick before notifying and rescheduling.
 */
package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readAndNotify(car: Car, why: String, quiet: Boolean, app: Context) {
    // A thrown exception is logged and counts as an unread result.
    val ok = runCatching { Ctek.readNow(app, car, quiet) }.getOrElse {
        RunLog.i("ctek", "CTEK de ${car.name} : erreur ${it.javaClass.simpleName} ${it.message ?: ""}")
        false
    }
    if (!ok) RunLog.i("ctek", "CTEK de ${car.name} : pas lu (${why})" + if (quiet) ", nouvel essai automatique au plus tôt dans 1 h (15 min s'il est vu à portée)" else "")
    withContext(Dispatchers.Main) { Ctek.busy.value = null; Ctek.tick.intValue++ }
    Ctek.notify(app, car, null, ok)
    runCatching { CtekBg.schedule(app, "après une lecture") }
}
