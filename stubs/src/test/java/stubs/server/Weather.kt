package stubs.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for Open-Meteo's forecast API (api.open-meteo.com/v1/forecast) and historical API
 * (archive-api.open-meteo.com/v1/archive). It keeps hourly readings of weather stations in memory
 * ([observe]) and answers the hourly variables asked for, at the station nearest to the asked
 * place (within 50 km), for every hour from start_date to end_date in the asked timezone ("GMT",
 * or "auto": the place's solar zone, one hour per 15° of longitude). An hour between two readings
 * is interpolated in time; an hour outside the readings, or a variable the station never
 * measured, is null. Unknown variables or bad dates are refused with 400 and a reason, as the
 * real API does; the archive refuses dates that have not yet passed.
 */
object Weather {
    /** Every hourly variable a station can report. */
    val VARIABLES = setOf("temperature_2m", "weather_code", "precipitation", "wind_speed_10m",
        "precipitation_probability", "shortwave_radiation")

    /** One reading of a station at [atUtc]: a value per variable it measured. */
    class Reading(val atUtc: LocalDateTime, val values: Map<String, Double>)
    class Station(val lat: Double, val lon: Double) { val readings = CopyOnWriteArrayList<Reading>() }

    private val stations = CopyOnWriteArrayList<Station>()
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    /** Registers both APIs on the stand-in server. */
    fun start() {
        StandInServer.serve("api.open-meteo.com", "v1/forecast") { answer(it, archive = false) }
        StandInServer.serve("archive-api.open-meteo.com", "v1/archive") { answer(it, archive = true) }
    }

    /** Stores a reading of the station at ([lat], [lon]) for the UTC hour [atUtc]. */
    fun observe(lat: Double, lon: Double, atUtc: LocalDateTime, values: Map<String, Double>) {
        val st = stations.firstOrNull { it.lat == lat && it.lon == lon } ?: Station(lat, lon).also { stations += it }
        st.readings.removeIf { it.atUtc == atUtc }
        st.readings += Reading(atUtc, values)
    }

    fun clear() = stations.clear()

    private fun refuse(reason: String) =
        StandInServer.Answer(400, JSONObject().put("error", true).put("reason", reason).toString())

    private fun answer(call: StandInServer.Call, archive: Boolean): StandInServer.Answer {
        val q = call.query
        val lat = q["latitude"]?.toDoubleOrNull() ?: return refuse("Parameter 'latitude' is missing")
        val lon = q["longitude"]?.toDoubleOrNull() ?: return refuse("Parameter 'longitude' is missing")
        val vars = q["hourly"].orEmpty().split(',').filter { it.isNotBlank() }
        vars.firstOrNull { it !in VARIABLES }?.let { return refuse("Cannot initialize WeatherVariable from invalid String value $it") }
        val from = runCatching { LocalDate.parse(q["start_date"]) }.getOrNull() ?: return refuse("Invalid start_date")
        val to = runCatching { LocalDate.parse(q["end_date"]) }.getOrNull() ?: return refuse("Invalid end_date")
        if (to.isBefore(from)) return refuse("End-date must be larger or equals than start-date")
        if (archive && !to.isBefore(LocalDate.now(ZoneOffset.UTC))) return refuse("Parameter 'end_date' is out of allowed range")
        // Local hours of the answer: UTC for "GMT", else the solar zone of the place.
        val tz = q["timezone"].orEmpty()
        val offsetH = if (tz == "GMT" || tz == "UTC" || tz.isEmpty()) 0L else (lon / 15.0).roundToLong()
        val st = stations.minByOrNull { km(lat, lon, it.lat, it.lon) }?.takeIf { km(lat, lon, it.lat, it.lon) <= 50.0 }
        val times = JSONArray()
        val cols = vars.associateWith { JSONArray() }
        var local = from.atStartOfDay()
        while (local.isBefore(to.plusDays(1).atStartOfDay())) {
            times.put(local.format(fmt))
            val utc = local.minusHours(offsetH)
            for (v in vars) cols.getValue(v).put(st?.let { valueAt(it, v, utc) } ?: JSONObject.NULL)
            local = local.plusHours(1)
        }
        val hourly = JSONObject().put("time", times)
        cols.forEach { (k, a) -> hourly.put(k, a) }
        return StandInServer.Answer(200, JSONObject()
            .put("latitude", st?.lat ?: lat).put("longitude", st?.lon ?: lon)
            .put("timezone", if (offsetH == 0L) "GMT" else "Etc/GMT${if (offsetH > 0) "-" else "+"}${kotlin.math.abs(offsetH)}")
            .put("utc_offset_seconds", offsetH * 3600)
            .put("hourly", hourly).toString())
    }

    /** The variable at [utc]: the reading of that hour, else a straight line between the readings
     *  around it (codes take the earlier reading's), else nothing. */
    private fun valueAt(st: Station, v: String, utc: LocalDateTime): Any? {
        val rs = st.readings.filter { v in it.values }.sortedBy { it.atUtc }
        rs.firstOrNull { it.atUtc == utc }?.let { return num(v, it.values.getValue(v)) }
        val before = rs.lastOrNull { it.atUtc.isBefore(utc) } ?: return null
        val after = rs.firstOrNull { it.atUtc.isAfter(utc) } ?: return null
        val a = before.values.getValue(v); val b = after.values.getValue(v)
        if (v == "weather_code") return a.toInt()
        val span = java.time.Duration.between(before.atUtc, after.atUtc).toMinutes().toDouble()
        val part = java.time.Duration.between(before.atUtc, utc).toMinutes() / span
        return num(v, a + (b - a) * part)
    }

    private fun num(v: String, d: Double): Any =
        if (v == "weather_code" || v == "precipitation_probability") d.toInt() else Math.round(d * 10.0) / 10.0

    private fun km(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val dLa = Math.toRadians(la2 - la1); val dLo = Math.toRadians(lo2 - lo1)
        val h = sin(dLa / 2) * sin(dLa / 2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(dLo / 2) * sin(dLo / 2)
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
