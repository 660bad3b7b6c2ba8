package com.example.pitbox

import android.os.Process
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Trace, dans le journal, ce qui se passe quand PitBox passe en arrière-plan : le
 * temps de CPU pris la dernière minute, les appareils connectés et s'il y a une
 * session en cours.
 */
object BgGuard {

    // Sans session ni téléchargement, les appareils sont déconnectés au bout de ce
    // délai en arrière-plan pour économiser la batterie.
    const val RELEASE_AFTER_MS = 90_000L
    // Vrai si l'appli est en arrière-plan.
    @Volatile var inBackground = false
        private set
    private var job: Job? = null

    // Appareils libérés faute de session : on le signale par [back] au retour dans l'appli.
    @Volatile private var dropped = false
    val back = mutableIntStateOf(0)

    /** Libérer seulement hors session, avec un appareil branché, après [RELEASE_AFTER_MS] en arrière-plan. */
    fun shouldRelease(bgMs: Long, recording: Boolean, connected: Boolean): Boolean =
        !recording && connected && bgMs >= RELEASE_AFTER_MS

    /** Pourcentage du temps CPU utilisé pendant [wallMs] de temps écoulé. */
    fun cpuPct(cpuMs: Long, wallMs: Long): Int {
        if (wallMs <= 0) return 0
        // Negative CPU deltas clamp to 0. There is no upper bound, so time on several cores can
        // exceed 100.
        return ((100L * cpuMs) / wallMs).toInt().coerceAtLeast(0)
    }

    // Noms des appareils branchés ou en cours de connexion.
    private fun connected(): List<String> = buildList {
        if (RaceBoxBle.state.value.isNotEmpty() && RaceBoxBle.state.value != "error" &&
            RaceBoxBle.state.value != "scanning") add("RaceBox")
        if (GoProBle.state.value.isNotEmpty() && GoProBle.state.value != "error") add("GoPro")
        if (Obd.state.value == "connected" || Obd.state.value == "connecting") add("OBD")
        if (HeartRate.state.value.isNotEmpty()) add("cardio")
    }

    // Ce qui empêche de libérer les appareils : une session, une récupération
    // RaceBox ou un téléchargement en cours.
    private fun busy(): Boolean =
        SessionStart.recording ||
            RbRecorder.state.value == "fetching" ||
            RaceBoxBle.download.value == "running"

    fun onStop() {
        inBackground = true
        // Repeated onStop calls would otherwise run two loops with their own t0.
        job?.cancel()
        job = PitBoxApp.scope.launch {
            val t0 = System.currentTimeMillis()
            var lastWall = t0
            var lastCpu = Process.getElapsedCpuTime()
            var released = false
            while (true) {
                // Release is checked only on these one-minute ticks, so with the 90 s threshold it
                // first happens at the second tick, about 120 s after onStop.
                delay(60_000)
                val nowWall = System.currentTimeMillis()
                val nowCpu = Process.getElapsedCpuTime()
                // Each sample covers only the last tick: 3000 ms of CPU over 60000 ms gives 5.
                val pct = cpuPct(nowCpu - lastCpu, nowWall - lastWall)
                lastWall = nowWall
                lastCpu = nowCpu
                val devices = connected()
                val connectedNote = devices.takeIf { it.isNotEmpty() }?.joinToString() ?: ""
                val sessionNote = if (busy()) ", session en cours" else ""
                RunLog.d(
                    "app",
                    "Arrière-plan : $pct % du processeur la dernière minute" +
                        (if (connectedNote.isNotEmpty()) ", connecté : $connectedNote" else "") +
                        sessionNote
                )
                // Une seule fois, sans session et avec au moins un appareil autre que
                // le cardio : on les déconnecte (le cardio reste branché).
                if (!released &&
                    shouldRelease(nowWall - t0, busy(), devices.any { it != "cardio" })) {
                    // Set before disconnecting so the release runs at most once per background
                    // period, while the loop keeps logging every minute.
                    released = true
                    dropped = true
                    val toDrop = devices.filter { it != "cardio" }.joinToString()
                    RunLog.i(
                        "app",
                        "Arrière-plan sans session : $toDrop déconnecté(s) pour économiser la batterie"
                    )
                    // Each call is wrapped separately so that one failing disconnect does not skip
                    // the others.
                    runCatching { RaceBoxBle.disconnect() }
                    runCatching { GoProBle.disconnect() }
                    runCatching { GoProMulti.disconnectAll() }
                    runCatching { Obd.disconnect() }
                }
            }
        }
    }

    fun onStart() {
        inBackground = false
        // Cancelling ends the loop. The next onStop restarts the 90 s count from zero.
        job?.cancel()
        job = null
        // Retour dans l'appli : on signale par [back] que des appareils sont à reconnecter.
        if (dropped) {
            dropped = false
            // Incrementing changes the state on every return after a release, so observers react
            // each time.
            back.intValue++
            RunLog.i("app", "Retour dans l'appli : appareils à reconnecter")
        }
    }
}
