package com.example.pitbox

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

/** Modèle « inversé » : à partir de la température mesurée sur la piste et de la météo de la
 *  journée (ensoleillement, vent, pluie, air), on en déduit l'écart propre au circuit. L'écart
 *  connu, une prévision suffit ensuite à prédire la température de la piste heure par heure. */
object TrackTempModel {

    data class Hour(val atMs: Long, val airC: Double, val swWm2: Double, val windKmh: Double, val rainMm: Double)

    // Coefficients : le rayonnement réchauffe la piste, le vent la refroidit.
    private const val SUN = 0.03
    private const val WIND = 0.05

    /** Météo horaire Open-Meteo de la veille au lendemain de la date : archives au-delà de
     *  90 jours passés, rien au-delà de 15 jours à venir. */
    fun fetch(lat: Double, lon: Double, date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): List<Hour>? {
        // The day count uses today in the system zone, not the zone argument.
        val ahead = ChronoUnit.DAYS.between(LocalDate.now(), date)
        if (ahead > 15) return null
        val base = if (ahead < -90) "https://archive-api.open-meteo.com/v1/archive"
                   else "https://api.open-meteo.com/v1/forecast"
        val url = ServerAddress.of(base).toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter("hourly", "temperature_2m,shortwave_radiation,wind_speed_10m,precipitation")
            .addQueryParameter("timezone", "GMT")
            .addQueryParameter("start_date", date.minusDays(1).toString())
            .addQueryParameter("end_date", date.plusDays(1).toString())
            .build()
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) {
                    RunLog.w("piste", "Open-Meteo répond ${r.code} (température de piste)")
                    return null
                }
                // An empty body makes JSONObject throw, and the catch below turns that into null.
                parse(JSONObject(r.body?.string().orEmpty()), date, zone)
            }
        } catch (e: Exception) {
            RunLog.w("piste", "Météo pour la piste indisponible : ${e.javaClass.simpleName}")
            null
        }
    }

    /** Isolé du réseau donc testable : la fenêtre garde les deux dernières heures de la veille
     *  et la journée elle-même ; en dessous de douze heures la réponse est un accroc, pas une
     *  journée. */
    fun parse(o: JSONObject, date: LocalDate, zone: ZoneId): List<Hour>? {
        val h = o.optJSONObject("hourly") ?: return null
        val t = h.optJSONArray("time") ?: return null
        val all = (0 until t.length()).mapNotNull {
            // Times come back without an offset because the request asks for GMT, so they are read
            // as UTC.
            val ms = runCatching { java.time.LocalDateTime.parse(t.getString(it)).atZone(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
                ?: return@mapNotNull null
            // An hour with no air temperature is dropped, while the other fields fall back to 0.
            Hour(ms, parseN(h, "temperature_2m", it) ?: return@mapNotNull null, parseN(h, "shortwave_radiation", it) ?: 0.0,
                 parseN(h, "wind_speed_10m", it) ?: 0.0, parseN(h, "precipitation", it) ?: 0.0)
        }
        // The window runs from two hours before local midnight to the next local midnight,
        // exclusive. In UTC+2, midnight is 22:00 UTC the day before, so it starts at 20:00 UTC.
        val from = (date.atStartOfDay(zone).toInstant().toEpochMilli()) - 2 * 3600_000L
        val to = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return all.filter { it.atMs in from until to }.takeIf { it.size >= 12 }
    }

    private fun parseN(h: JSONObject, k: String, i: Int): Double? =
        h.optJSONArray(k)?.let { if (it.isNull(i)) null else it.optDouble(i).takeUnless { v -> v.isNaN() } }

    /** Température de piste « brute » déduite de la météo seule (donc sans l'écart du
     *  circuit) pour l'heure i. Les mesures vivent à l'échelle de l'écart effectif
     *  (temp + offset actif) : c'est l'écart propre au circuit qu'elles permettent
     *  d'apprendre, puis qu'on réapplique sans mesures ou pour la prévision. */
    fun raw(h: List<Hour>, i: Int): Double {
        // The weights 0.5, 0.3 and 0.2 add up to 1, and a missing earlier hour reuses the current
        // value. For 600, 400 and 200 W/m², sun = 300 + 120 + 40 = 460.
        val sun = h[i].swWm2 * 0.5 + (h.getOrNull(i - 1)?.swWm2 ?: h[i].swWm2) * 0.3 +
                  (h.getOrNull(i - 2)?.swWm2 ?: h[i].swWm2) * 0.2          // le sol garde la chaleur
        val rainRecent = (0..2).sumOf { h.getOrNull(i - it)?.rainMm ?: 0.0 }
        // Wind shrinks the sun effect. With sun 460 and wind 10 km/h, delta = 0.03 × 460 / 1.5 =
        // 9.2.
        var delta = SUN * sun / (1 + WIND * h[i].windKmh)
        // Rain is summed over this hour and the two before it, and above 0.2 mm only 30% of delta
        // is kept.
        if (rainRecent > 0.2) delta *= 0.3                                   // pluie récente = piste fraîche
        // Below 20 W/m² the result drops one more degree, so it can fall under air temperature.
        if (sun < 20) delta -= 1.0                                           // nuit / couvert = ça redescend
        return h[i].airC + delta
    }

    /** Écart circuit = dernière mesure − brut, à cette heure-là (mesure à 2 h près). */
    fun offset(h: List<Hour>, m: List<TrackTempMeasure>): Double =
        usableOffset(h, m) ?: 0.0

    /** Même chose mais « on ne sait pas » (null) au lieu de 0. */
    fun usableOffset(h: List<Hour>, m: List<TrackTempMeasure>): Double? {
        val last = m.maxByOrNull { it.atMs } ?: return null
        val i = h.indices.minByOrNull { abs(h[it].atMs - last.atMs) } ?: return null
        // If the nearest hour is more than two hours from the last measure, there is no offset at
        // all.
        if (abs(h[i].atMs - last.atMs) > 2 * 60 * 60_000) return null
        return last.c - raw(h, i)
    }

    /** Moyenne glissante de l'écart appris : l'ancien pèse 0,7, la nouvelle valeur 0,3,
     *  le tout borné à ±15. */
    fun learn(old: Double?, d: Double): Double = (if (old == null) d else old * 0.7 + d * 0.3)
        .coerceIn(-15.0, 15.0)

    /** Courbe prévue heure par heure : brut + écart (mesuré, sinon celui du circuit, sinon 0),
     *  arrondi au dixième. */
    fun curve(h: List<Hour>, m: List<TrackTempMeasure>, circuitOffset: Double? = null): List<Pair<Long, Double>> {
        // An offset measured on this day wins over the circuit offset.
        val off = usableOffset(h, m) ?: circuitOffset ?: 0.0
        // The rounding goes to a tenth of a degree, so 23.46 becomes 23.5.
        return h.indices.map { h[it].atMs to Math.round((raw(h, it) + off) * 10.0) / 10.0 }
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
}
