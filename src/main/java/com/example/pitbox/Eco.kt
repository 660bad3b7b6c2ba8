package com.example.pitbox

import android.content.Context

// Mode économie : coupe les tâches d'arrière-plan listées dans [CUT].
object Eco {

    // les tâches d'arrière-plan coupées par l'économie
    val CUT = listOf("ctek", "mise à jour", "icône", "pressions", "synchro directe")

    // Drapeau lu dans les préférences ; false si la lecture échoue.
    val on: Boolean get() = runCatching { Prefs.ecoMode }.getOrDefault(false)

    // À appeler quand le drapeau change : reprogramme les tâches concernées via leurs
    // propres programmeurs (qui lisent [on]).
    fun apply(ctx: Context) {
        val app = ctx.applicationContext
        // Each call is wrapped on its own, so one failing scheduler does not stop the others.
        runCatching { CtekBg.schedule(app, if (on) "économie allumée" else "économie coupée") }
        runCatching { IconMood.schedule(app) }
        runCatching { UpdateNotify.schedule(app) }
        runCatching { PressureAlert.schedule(app) }
        // Économie allumée : arrête aussi NearbyBg.
        if (on) runCatching { NearbyBg.stopByEco(app) }
        // The log line is written even if a scheduler failed.
        RunLog.i("reglages", "Économie ${if (on) "allumée : arrière-plan coupé " +
            "(${CUT.joinToString(", ")}), synchro NAS gardée" else "coupée : arrière-plan normal"}")
    }
}
