package com.example.pitbox

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Météo via [Open-Meteo](https://open-meteo.com) : les prévisions pour l'à-venir et le passé proche,
 * les archives au-delà de 90 jours en arrière. Une seule demande horaire donne tout : on en tire la
 * température moyenne de journée (10 h-18 h), un code de ciel dominant et les précipitations cumulées.
 * À plus de 15 jours d'avance, on ne demande rien.
 */
object Weather {

    /** Le temps d'une journée. [source] dit si c'est une prévision ou une mesure. */
    data class DayWeather(
        val airC: Double?, val sky: String, val rainMm: Double?, val source: String,
        val minC: Double? = null, val maxC: Double? = null, val windKmh: Double? = null,
        val rainChance: Int? = null,
        /** Un relevé par heure, de 8 h à 19 h. */
        val hours: List<Hour> = emptyList(),
    )

    /** Un relevé horaire : heure, température et code du ciel. */
    data class Hour(
        val hour: Int,
        val tempC: Double?,
        /** Le code WMO du ciel, -1 si absent. */
        val code: Int,
    )

    const val FORECAST = "forecast"
    const val OBSERVED = "observed"

    sealed class Result {
        /** Le temps du jour. */
        data class Ok(val w: DayWeather) : Result()

        /** Date à plus de 15 jours d'avance : aucune donnée demandée. */
        data object TooFar : Result()

        /** Réseau, délai, refus ou réponse sans données. */
        data class Error(val reason: String) : Result()
    }

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Le temps de [date] au point ([lat], [lon]) — prévision au-delà d'aujourd'hui, mesure avant.
     * Bloquant (à lancer hors du fil principal).
     */
    fun fetch(lat: Double, lon: Double, date: LocalDate): Result {
        val today = LocalDate.now()
        val ahead = ChronoUnit.DAYS.between(today, date)
        // Dates up to 15 days ahead are still requested; only 16 or more return TooFar without a
        // network call.
        if (ahead > 15) {
            return Result.TooFar
        }
        // Plus de 90 jours en arrière : l'API d'archive.
        val archive = ahead < -90
        val base = if (archive) "https://archive-api.open-meteo.com/v1/archive"
        else "https://api.open-meteo.com/v1/forecast"
        val url = ServerAddress.of(base).toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter(
                "hourly", if (archive) "temperature_2m,weather_code,precipitation,wind_speed_10m"
                else "temperature_2m,weather_code,precipitation,wind_speed_10m,precipitation_probability",
            )
            .addQueryParameter("timezone", "auto")     // heures locales du lieu
            .addQueryParameter("start_date", date.toString())
            .addQueryParameter("end_date", date.toString())
            .build()
        RunLog.d("meteo", "Demande : $url")
        return try {
            // `use` closes the response, and the return inside it leaves fetch directly with the
            // error.
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // L'API donne la raison du refus dans le corps (reason).
                    val why = runCatching { JSONObject(body).optString("reason") }.getOrNull().orEmpty()
                    RunLog.w("meteo", "Open-Meteo répond ${resp.code} $why")
                    return Result.Error("HTTP ${resp.code} $why".trim())
                }
                // Today counts as observed; only later dates are labelled forecast. A body that is
                // not JSON throws here and ends in the catch below.
                val weather = parse(JSONObject(body), if (date.isAfter(today)) FORECAST else OBSERVED)
                if (weather == null) Result.Error("no data") else Result.Ok(weather)
            }
        } catch (e: Exception) {
            RunLog.w("meteo", "Météo indisponible : ${e.javaClass.simpleName} : ${e.message}")
            // The error carries only the exception class name; the message goes to the log.
            Result.Error(e.javaClass.simpleName)
        }
    }

    /**
     * Le temps pendant un créneau précis : heure de début et durée (au moins une minute). On ne garde
     * que les relevés horaires qui tombent dans la fenêtre. Bloquant, null si rien (échec, date à plus
     * de 15 jours, aucune donnée).
     */
    fun fetchSession(lat: Double, lon: Double, start: Instant, durationMs: Long): SessionWeather? {
        val localStart = start.atZone(ZoneOffset.UTC)
        // The duration is clamped to at least one minute, so a zero or negative value still gives
        // a window.
        val localEnd = start.plusMillis(durationMs.coerceAtLeast(60_000)).atZone(ZoneOffset.UTC)
        val date = localStart.toLocalDate()
        val ahead = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), date)
        if (ahead > 15) return null
        val archive = ahead < -90
        val base = if (archive) "https://archive-api.open-meteo.com/v1/archive"
        else "https://api.open-meteo.com/v1/forecast"
        val url = ServerAddress.of(base).toHttpUrl().newBuilder()
            .addQueryParameter("latitude", lat.toString())
            .addQueryParameter("longitude", lon.toString())
            .addQueryParameter("hourly", "temperature_2m,weather_code,precipitation,wind_speed_10m")
            .addQueryParameter("timezone", "GMT")      // heures en UTC, comme les bornes du créneau
            .addQueryParameter("start_date", date.toString())
            .addQueryParameter("end_date", localEnd.toLocalDate().toString())
            .build()
        RunLog.d("meteo", "Météo de session : $url")
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) { RunLog.w("meteo", "Open-Meteo répond ${resp.code} (session)"); return null }
                val h = JSONObject(resp.body?.string().orEmpty()).optJSONObject("hourly") ?: return null
                val times = h.optJSONArray("time") ?: return null
                // On garde les heures à cheval sur le créneau (l'heure pleine avant le début, jusqu'à la fin).
                val from = localStart.withMinute(0).withSecond(0).withNano(0).toLocalDateTime()
                val to = localEnd.toLocalDateTime()
                val temps = ArrayList<Double>(); val codes = ArrayList<Int>()
                var rain = 0.0; var wind: Double? = null
                for (i in 0 until times.length()) {
                    val t = runCatching { LocalDateTime.parse(times.optString(i)) }.getOrNull() ?: continue
                    if (t.isBefore(from) || t.isAfter(to)) continue
                    numAt(h.optJSONArray("temperature_2m"), i)?.let { temps += it }
                    numAt(h.optJSONArray("weather_code"), i)?.let { codes += it.toInt() }
                    numAt(h.optJSONArray("precipitation"), i)?.let { rain += it }
                    numAt(h.optJSONArray("wind_speed_10m"), i)?.let { wind = maxOf(wind ?: 0.0, it) }
                }
                // Wind or rain alone is not enough to count as data.
                if (temps.isEmpty() && codes.isEmpty()) return null
                // Le pire du ciel pendant la session : le code de pluie le plus élevé rencontré, ou, à
                // défaut, celui du milieu de la fenêtre.
                val wetCode = codes.filter { it in 51..67 || it in 80..82 || it in 95..99 }.maxOrNull()
                    ?: codes.getOrElse(codes.size / 2) { -1 }
                SessionWeather(
                    temps.takeIf { it.isNotEmpty() }?.average()?.let(::round1),
                    wetCode,
                    round1(rain),
                    wind?.let { Math.round(it).toDouble() },
                    if (localEnd.toInstant().isAfter(Instant.now())) FORECAST else OBSERVED,
                    codes.toList(),
                ).also { RunLog.i("meteo", "Météo de session : ${it.airC} °C, code ${it.code}, pluie ${it.rainMm} mm") }
            }
        } catch (e: Exception) {
            RunLog.w("meteo", "Météo de session indisponible : ${e.javaClass.simpleName} : ${e.message}")
            null
        }
    }

    /**
     * Returns null for a missing array, a JSON null or a non-numeric value (optDouble gives NaN).
     */
    private fun numAt(a: org.json.JSONArray?, i: Int): Double? =
        if (a == null || a.isNull(i)) null else a.optDouble(i).takeIf { !it.isNaN() }

    /**
     * Example: 12.34 becomes 12.3 and 12.36 becomes 12.4.
     */
    private fun round1(d: Double): Double = Math.round(d * 10.0) / 10.0

    /**
     * Moyenne, ciel, vent et risque de pluie sur les heures de jour (10 h-18 h) ; pluie cumulée sur
     * toute la journée ; courbe horaire de 8 h à 19 h.
     */
    private fun parse(json: JSONObject, source: String): DayWeather? {
        val hourly = json.optJSONObject("hourly") ?: return null
        val times = hourly.optJSONArray("time") ?: return null
        val temps = hourly.optJSONArray("temperature_2m")
        val codes = hourly.optJSONArray("weather_code")
        val rain = hourly.optJSONArray("precipitation")
        val wind = hourly.optJSONArray("wind_speed_10m")
        val prob = hourly.optJSONArray("precipitation_probability")          // absent de l'archive
        val day = ArrayList<Double>(); val sky = ArrayList<Int>()
        val curve = ArrayList<Hour>()
        var rainSum = 0.0; var windMax: Double? = null; var chance: Int? = null
        for (i in 0 until times.length()) {
            // The hour is the two characters after 'T' in the local time, so "T14:00" gives 14;
            // entries that cannot be read are skipped.
            val hour = times.optString(i).substringAfter('T').take(2).toIntOrNull() ?: continue
            val t = numAt(temps, i)
            // A missing code stays -1 in the curve but is kept out of the sky count.
            val code = if (codes == null || codes.isNull(i)) -1 else codes.optInt(i, -1)
            if (hour in 8..19) curve += Hour(hour, t, code)
            // Hours 10 to 17 are the hourly readings that cover 10 h to 18 h.
            if (hour in 10..17) {
                t?.let { day += it }; if (code >= 0) sky += code
                numAt(wind, i)?.let { windMax = maxOf(windMax ?: 0.0, it) }
                // The chance is the highest hourly probability during the day, not an average.
                numAt(prob, i)?.let { chance = maxOf(chance ?: 0, it.toInt()) }
            }
            // Rain is summed over every returned hour, not only the day hours.
            numAt(rain, i)?.let { rainSum += it }
        }
        if (day.isEmpty() && sky.isEmpty()) return null
        return DayWeather(
            airC = day.takeIf { it.isNotEmpty() }?.average()?.let(::round1),
            sky = sky(sky),
            rainMm = round1(rainSum),
            source = source,
            minC = curve.mapNotNull { it.tempC }.minOrNull()?.let(::round1),
            maxC = curve.mapNotNull { it.tempC }.maxOrNull()?.let(::round1),
            windKmh = windMax?.let { Math.round(it).toDouble() },
            rainChance = chance,
            hours = curve,
        )
    }

    /** Le ciel de la journée, réduit à un code simple (sun/cloud/wet/rain), vide sans codes. */
    private fun sky(codes: List<Int>): String {
        if (codes.isEmpty()) return ""
        fun heavy(c: Int) = c in 61..67 || c in 80..82 || c in 95..99
        fun rain(c: Int) = c in 51..67 || c in 80..82 || c in 95..99 || c in 71..77 || c in 85..86
        fun cloud(c: Int) = c in 2..3 || c in 45..48
        val wet = codes.count(::rain)
        return when {
            // Two wet hours are enough, whatever the total. Example: two 61 give "rain"; one 61
            // and one 51 give "wet", because 51 is not heavy.
            wet >= 2 -> if (codes.count(::heavy) >= 2) "rain" else "wet"
            // Cloud needs a strict majority: 4 of 8 hours gives "sun" and 5 of 8 gives "cloud".
            codes.count(::cloud) * 2 > codes.size -> "cloud"
            else -> "sun"
        }
    }

    /** Le symbole d'un code WMO. */
    fun icon(code: Int): String = when {
        code == 0 || code == 1 -> "sun"
        code == 2 -> "partly"
        code == 3 -> "cloud"
        code == 45 || code == 48 -> "fog"
        code in 51..57 -> "drizzle"
        code in 61..67 || code in 80..82 -> "rain"
        code in 71..77 || code == 85 || code == 86 -> "snow"
        code in 95..99 -> "storm"
        else -> "cloud"
    }

    /** Le symbole d'un ciel simplifié (voir [sky]). */
    fun iconOfSky(sky: String): String = when (sky) {
        "sun" -> "sun"
        "wet" -> "drizzle"
        "rain" -> "rain"
        "cloud" -> "cloud"
        else -> "cloud"
    }
}
