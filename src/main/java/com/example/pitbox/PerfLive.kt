package com.example.pitbox

import androidx.compose.runtime.mutableStateOf

/**
 * Chrono d'accélération LIVE, alimenté par le flux RaceBox.
 *
 * Machine d'états du chrono :
 *  - wait : attend l'arrêt (kmh < seuil), qui ne compte que s'il dure au moins [HOLD_MS].
 *  - ready : armé à l'arrêt ; au premier mouvement (kmh ≥ seuil) la piste démarre.
 *  - run : piste en cours, accumule 0-100 / 0-160 / 400 m / 1000 m et les jalons PerfGoals.
 *  - done : piste terminée (plus longue distance des jalons atteinte, vitesse
 *    retombée de plus de 6 km/h sous le max, ou arrêt) ; les mesures restent
 *    affichées. Remise à zéro seulement au prochain arrêt prolongé (≥ [HOLD_MS]).
 *
 * Distance cumulée = Σ RaceBox.meters(position précédente → courante) à
 * chaque tick.
 */
object PerfLive {
    /** En dessous de ce seuil (km/h), le véhicule est considéré arrêté. */
    private const val STOP_KMH = 1.5f
    /** Durée d'arrêt (ms) requise pour réarmer le chrono. */
    private const val HOLD_MS = 1000L
    /** Distances des marqueurs perf fixes (m). */
    private const val D400 = 400f
    private const val D1000 = 1000f

    /** Chrono actif ; inactif, [feed] ignore les ticks et oublie la position précédente. */
    @Volatile var on: Boolean = false
    private var last: DoubleArray? = null   // lat, lon du tick précédent
    /** État de la piste, lu par l'UI. */
    val state = mutableStateOf(State())
    /** Reprises — comparées d'un tick au suivant pour journaliser chaque
     *  reprise nouvellement atteinte. */
    val rollState = mutableStateOf(PerfGoals.Roll())

    data class State(
        val phase: String = "wait",     // wait | ready | run | done
        val startT: Long = 0L,
        val stopSince: Long = -1L,      // début de l'arrêt en cours, -1 hors arrêt
        val nowT: Long = 0L,            // dernier horodatage reçu
        val kmh: Float = 0f,
        val max: Float = 0f,            // vitesse max vue durant la piste
        val dist: Float = 0f,           // distance cumulée (m) depuis le départ
        val z100: Long? = null,
        val z160: Long? = null,
        val m400: Long? = null,
        val v400: Float = 0f,
        val m1000: Long? = null,
        val v1000: Float = 0f,
        // Jalons paramétrables (PerfGoals) : jalons atteints et temps de départ par jalon.
        val hits: Map<Int, PerfGoals.Hit> = emptyMap(),
        val from: Map<Int, Long> = emptyMap(),
    )

    /**
     * Machine d'états pure du chrono live. [dm] = déplacement (m) depuis
     * l'échantillon précédent.
     */
    fun step(s: State, t: Long, kmh: Float, dm: Float): State {
        when (s.phase) {
            "wait", "done" -> {
                // Réarmement seulement après un arrêt tenu au moins HOLD_MS.
                if (kmh < STOP_KMH) {
                    // The first stopped tick records its own time as the start of the stop. Later
                    // stopped ticks keep that earlier time.
                    val since = if (s.stopSince < 0) t else s.stopSince
                    return if (t - since >= HOLD_MS) {
                        // Rearming builds a fresh State, so every measurement from the previous
                        // run is cleared here, not at the moment it finishes. Stopped ticks at 0,
                        // 400 and 1000 ms reach ready at t = 1000.
                        State(phase = "ready", stopSince = since, nowT = t)
                    } else s.copy(stopSince = since, nowT = t, kmh = kmh)
                }
                // Tick en mouvement : l'arrêt en cours est interrompu.
                return s.copy(stopSince = -1, nowT = t, kmh = kmh)
            }
            "ready" -> {
                // Le départ : à l'arrêt, au premier mouvement la piste démarre.
                return if (kmh < STOP_KMH) s.copy(nowT = t, kmh = kmh)
                else State(phase = "run", startT = t, nowT = t, kmh = kmh, max = kmh, dist = dm)
            }
            else -> {}  // phase "run" — logique ci-dessous
        }

        // The ready to run tick has already counted its own dm, so distance starts with the
        // displacement of the first moving tick.
        val dist = s.dist + dm
        val el = t - s.startT
        var n = s.copy(nowT = t, kmh = kmh, max = maxOf(s.max, kmh), dist = dist)
        // Each marker is set only on the first tick that crosses it. Its time is therefore limited
        // by the tick spacing.
        if (n.z100 == null && kmh >= 100f) n = n.copy(z100 = el)
        if (n.z160 == null && kmh >= 160f) n = n.copy(z160 = el)
        if (n.m400 == null && dist >= D400) n = n.copy(m400 = el, v400 = kmh)
        if (n.m1000 == null && dist >= D1000) n = n.copy(m1000 = el, v1000 = kmh)

        // Jalons paramétrables : copie seulement si PerfGoals.advance a changé quelque chose.
        val goals = PerfGoals.active
        val (hits, from) = PerfGoals.advance(goals, n.hits, n.from, el, kmh, dist)
        if (hits !== n.hits || from !== n.from) n = n.copy(hits = hits, from = from)

        // Fin de piste : plus longue distance des jalons atteinte, chute de
        // vitesse sous le max, ou arrêt.
        return if (dist >= PerfGoals.maxDist(goals) || kmh < n.max - 6f || kmh < STOP_KMH) {
            // With a max of 120 km/h, any tick below 114 km/h ends the run.
            n.copy(phase = "done", stopSince = -1)
        } else n
    }

    /** Alimenté à chaque tick (horodatage, position, vitesse en km/h). */
    fun feed(t: Long, lat: Double, lon: Double, kmh: Double) {
        if (!on) {
            last = null
            return
        }
        val prev = last
        last = doubleArrayOf(lat, lon)
        // The first tick after enabling, or after any off period, adds no distance.
        val dm = if (prev == null) 0f
                 else RaceBox.meters(prev[0], prev[1], lat, lon).toFloat()
        // The previous state is kept so the transition can be detected before the new state is
        // published.
        val before = state.value
        val n = step(before, t, kmh.toFloat(), dm)
        val rold = rollState.value
        // Roll-ons are computed on every active tick, whatever the phase.
        val rn = PerfGoals.roll(PerfGoals.active, rold, t, kmh.toFloat())
        // Journalise chaque reprise nouvellement atteinte ou modifiée.
        for ((i, h) in rn.hits) if (rold.hits[i] != h) {
            val st = PerfGoals.active.getOrNull(i)
            RunLog.i("perf", "Reprise ${st?.label} km/h : ${Perf.secs(h.ms)}")
        }
        rollState.value = rn
        // Only the run to done transition logs, so a summary is written once per run. Later done
        // ticks stay silent.
        if (n.phase == "done" && before.phase == "run")  {
            val parts = listOfNotNull(
                n.z100?.let { "0-100 ${Perf.secs(it)}" },
                n.m400?.let { "400 m ${Perf.secs(it)}" },
                n.m1000?.let { "1000 m ${Perf.secs(it)}" },
            ).joinToString(", ")
            RunLog.i("perf", "Chrono perf : ${if (parts.isEmpty()) "arrêté avant 100 km/h" else parts}")
        }
        state.value = n
    }
}
