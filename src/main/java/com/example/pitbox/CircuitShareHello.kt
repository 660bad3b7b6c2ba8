package com.example.pitbox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Écho de vie : consolide le rôle + compte les tracés « à valider » (dev)
 *  ou les miens (conf / essai). Annonce via GommeSays. */
internal suspend fun circuitShareHello(app: Context?) {
    // A missing or non-numeric saved value falls back to 0.
    val since = Prefs.str("cs_since").toLongOrNull() ?: 0L
    val r = CircuitShare.call("hello") { put("since", since) } ?: return
    CircuitShare.saveRole(r.optString("role"))
    ClaudeTester.save(ClaudeTester.parse(r))
    val n = r.optInt("todo"); val mine = r.optInt("mine")
    Prefs.putStr("cs_todo", n.toString())
    withContext(Dispatchers.Main) {
        CircuitShare.todo.intValue = n
        val t = AppLocale.wrap(app!!)
        // cs_told lets each count speak once: if 3 was already told, another 3 stays silent, but 4
        // speaks.
        if (CircuitShare.role == "dev" && n > 0 && r.optBoolean("notify", true) && Prefs.str("cs_told") != n.toString()) {
            Prefs.putStr("cs_told", n.toString())
            GommeSays.say(GommeSays.Note("cs_todo_$n", Mood.TIP, t.getString(R.string.cs_chip), t.getString(R.string.cs_todo_n, n), 1, "dev"))
        } else if (CircuitShare.role in setOf("conf", "essai") && mine > 0) {
            // Moves cs_since to now, in seconds, so the next hello sends this newer timestamp.
            Prefs.putStr("cs_since", (System.currentTimeMillis()/1000).toString())
            GommeSays.say(GommeSays.Note("cs_mine_$since", Mood.PROUD, t.getString(R.string.cs_chip), t.getString(R.string.cs_mine_n, mine), 1, "dev"))
        }
    }
}
