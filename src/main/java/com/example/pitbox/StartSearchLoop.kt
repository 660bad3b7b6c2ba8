/*
 * Keeps NearbySync advertising and starting automatic direct syncs while auto-searching is on.
 * After a 20-second wait it checks every 20 seconds. When NAS reachability differs from what was
 * last advertised, it re-advertises under an adjusted name. It then takes the first nearby device
 * that autoDue says is due and either skips it, when skipAuto judges that both sides reach the
 * NAS, or starts a sync with a watchdog, where only one side requests the connection.
 */
package com.example.pitbox

import android.content.Context
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.delay

internal suspend fun startSearchLoop(app: Context): Unit = with(NearbySync) {
    if (autoSearching) {
        delay(20_000)
        while (true) {
            val now = System.currentTimeMillis()
            // Republie sous un nom marqué "+" quand l'accès au NAS change.
            // La synchro en cours n'est jamais dérangée.
            if (nasOk() != advertisedFlag && state.value != "connected") {
                // If stopping advertising throws, advertisedFlag stays unchanged, so the next pass
                // tries again.
                runCatching {
                    val client = Nearby.getConnectionsClient(app)
                    client.stopAdvertising()
                    advertisedFlag = nasOk()
                    // Any trailing plus is dropped first, so marks never stack: "Pit+" becomes
                    // "Pit" when the flag is false, and "Pit" becomes "Pit+" when it is true.
                    myName = myName.removeSuffix("+") + (if (advertisedFlag) "+" else "")
                    client.startAdvertising(
                        myName, "com.example.pitbox.sync",
                        life(app, false),
                        AdvertisingOptions.Builder().setStrategy(Strategy.P2P_POINT_TO_POINT).build(),
                    )
                }
            }
            // Qui est resté proche assez longtemps depuis la dernière synchro auto avec lui ?
            val due = near.entries.firstOrNull { (_, info) ->
                autoDue(
                    info.second.toLong(),
                    Prefs.sp.getLong("ns_last_" + idOf(info.first), 0L),
                    now,
                )
            }
            if (due != null) {
                // The time is stored before the skip check, so a skipped device also waits until
                // autoDue allows it again.
                Prefs.sp.edit().putLong("ns_last_" + idOf(due.value.first), now).apply()
                if (skipAuto(nasOk(), due.value.first)) {
                    // Les deux appareils joignent le NAS : inutile de
                    // se passer les données en direct
                    RunLog.i(
                        "synchro directe",
                        "Synchro auto avec ${due.value.first.substringBefore("·")}" +
                            " pas utile : les deux appareils joignent le NAS",
                    )
                    near.clear()
                } else {
                    RunLog.i(
                        "synchro directe",
                        "Synchro auto avec ${due.value.first.substringBefore("·")} (proche depuis 5 min)",
                    )
                    autoRun.value = true
                    reset()
                    // Setting connected here also keeps the re-advertising block from running
                    // during this sync.
                    state.value = "connected"
                    watchdog(app)
                    // Un seul des deux appareils demande la connexion
                    if (iCall(myName, due.value.first)) {
                        Nearby.getConnectionsClient(app)
                            .requestConnection(myName, due.key, life(app, false))
                            .addOnFailureListener { RunLog.d("synchro directe", "Synchro auto : demande refusée (${it.message})"); autoRun.value = false; state.value = "" }
                    }
                    near.clear()
                }
            }
            // Turning autoSearching off ends the loop only at this check, after a full pass.
            if (!autoSearching) break
            delay(20_000)
        }
    }
}
