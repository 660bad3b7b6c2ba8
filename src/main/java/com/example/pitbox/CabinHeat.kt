package com.example.pitbox

import android.content.Context
import android.app.NotificationManager
import androidx.core.app.NotificationCompat

/**
 * Habitacle chaud (capteur absent ou mesure périmée = pas de mesure :
 * rien ne s'affiche). Température ressentie en °C.
 */

object CabinHeat {
    // Chaleur ressentie : indice de chaleur NOAA (régression de Rothfusz),
    // appliqué seulement avec l'humidité connue et à partir de 27 °C ;
    // sinon on garde la mesure.
    fun feels(tC: Double, rh: Double?): Double {
        // Below 27 °C or without humidity, the regression is skipped and the raw reading is
        // returned.
        if (rh == null || tC < 27.0) return tC
        // The regression coefficients expect °F and humidity in percent; for example, 30 °C
        // becomes 86 °F.
        val tF = tC * 9.0 / 5.0 + 32.0
        val heatF = -42.379 + 2.04901523 * tF + 10.14333127 * rh -
            0.22475541 * tF * rh - 6.83783e-3 * tF * tF -
            5.481717e-2 * rh * rh + 1.22874e-3 * tF * tF * rh +
            8.5282e-4 * tF * rh * rh - 1.99e-6 * tF * tF * rh * rh
        val feels = (heatF - 32.0) * 5.0 / 9.0
        // l'indice ne peut que remonter la mesure, jamais la baisser
        return maxOf(feels, tC)
    }

    // chaleur ressentie courante (null = capteur absent/périmé)
    fun now(): Double? {
        val env = Ruuvi.cabin.value
        // A reading timestamped 600 000 ms (10 min) or more ago counts as no reading.
        if (env == null || System.currentTimeMillis() - env.second >= 600_000) return null
        val r = env.first ?: return null
        return feels(r.tempC, r.humidity)
    }

    fun hot(): Double? = now()?.takeIf { it >= Prefs.cabinHeatC }

    // fin de session : notification si l'habitacle dépasse le seuil
    fun checkAfterSession(ctx: Context) {
        val t = hot() ?: return
        RunLog.i("ruuvi", "Habitacle chaud au retour : ${"%.0f".format(t)} °C ressentis")
        val c = AppLocale.wrap(ctx)
        val n = NotificationCompat.Builder(ctx, "timer")
            .setSmallIcon(R.drawable.ic_stat_pitbox)
            .setContentTitle(c.getString(R.string.cabin_alert_title, "%.0f".format(t)))
            .setContentText(c.getString(R.string.cabin_alert_text))
            .setAutoCancel(true).build()
        // A failure to post is dropped, and the fixed id 1700 makes a new alert replace the
        // previous one.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.notify(1700, n) }
    }
}
