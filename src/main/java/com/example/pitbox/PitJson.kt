/*
 * Converts the whole dataset (cars, expenses, tyre sets, track days with their prep tasks and plan
 * items, sessions and the deletion map) to and from one JSON object. write builds each section as
 * an array of objects, and read parses the same keys back, falling back to defaults when a key is
 * missing or null. Small private helpers on both sides carry optional numbers: nullable values are
 * written as JSON null, and NaN or missing values are read back as null. Temperature arrays of
 * fixed length keep their slot positions, so they survive a round trip.
 */
package com.example.pitbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serialized form of the whole dataset.
 *
 * JSON is hand-rolled with explicit null handling: optional numbers are
 * written as JSON null and read back as null, NaN is treated as missing.
 */
object PitJson {

    /**
     * Builds the document section by section from the PitData; nothing in it is mutated, and the
     * result is a fresh JSONObject each call.
     */
    fun write(d: PitData): JSONObject {
        // The version number is written but read does not look at it.
        val root = JSONObject().put("version", 1)
        // Cars omit the curve key when it is blank, and read turns a missing curve back into an
        // empty string via optString.
        root.put("cars", JSONArray(d.cars.map { c ->
            JSONObject().put("id", c.id).put("name", c.name).put("model", c.model)
                .put("year", c.year).put("notes", c.notes)
                .put("ownership", c.ownership).put("adviceProfile", c.adviceProfile)
                .put("weightKg", c.weightKg).put("gears", c.gears)
                .put("rpmMax", c.rpmMax).put("redline", c.redline)
                .put("photo", c.photo)
                .put("ctekCode", c.ctekCode).put("ctekMac", c.ctekMac)
                .put("androidAuto", c.androidAuto)
                .apply { if (c.curve.isNotBlank()) put("curve", c.curve) }
                .put("specs", JSONObject().apply {
                    // Blank spec values are dropped, so a spec set to "" disappears from the map
                    // after a round trip rather than coming back empty.
                    c.specs.forEach { (k, v) -> if (v.isNotBlank()) put(k, v) }
                })
                .put("updatedAt", c.updatedAt)
        }))
        // Photos are written as a plain string array; read rebuilds them with getString per index.
        root.put("expenses", JSONArray(d.expenses.map { e ->
            JSONObject().put("id", e.id).put("carId", e.carId).put("dayId", e.dayId)
                .put("date", e.date).put("category", e.category).put("label", e.label)
                .put("amount", e.amount).put("currency", e.currency)
                .put("vendor", e.vendor).put("note", e.note).put("source", e.source)
                .put("photos", JSONArray(e.photos))
                .put("group", e.group)
                .put("updatedAt", e.updatedAt)
                .put("odo", e.odo).put("liters", e.liters)
        }))
        // Tyre sets are written flat; read restores count with default 4 and wear with default 100
        // when those keys are absent.
        root.put("tyreSets", JSONArray(d.tyreSets.map { t ->
            JSONObject().put("id", t.id).put("carId", t.carId).put("name", t.name)
                .put("brand", t.brand).put("size", t.size)
                .put("notes", t.notes).put("archived", t.archived)
                .put("updatedAt", t.updatedAt)
                .put("model", t.model).put("count", t.count).put("wear", t.wear)
        }))
        // Optional day numbers go through putNum so a null becomes an explicit JSON null, which
        // optNum on the read side maps back to null instead of 0.
        root.put("days", JSONArray(d.days.map { x ->
            JSONObject().put("id", x.id).put("carId", x.carId).put("date", x.date)
                .put("zone", x.zone).put("track", x.track)
                .put("organizer", x.organizer)
                .putNum("cost", x.cost)
                .putNum("fuelLiters", x.fuelLiters).put("fuelNotes", x.fuelNotes)
                .putNum("airTemp", x.airTemp)
                .putNum("trackTemp", x.trackTemp)
                .put("sky", x.sky).put("notes", x.notes)
                .put("updatedAt", x.updatedAt)
                .put("circuitId", x.circuitId).put("country", x.country)
                .putNum("lat", x.lat).putNum("lon", x.lon)
                .putNum("rainMm", x.rainMm).put("weatherSource", x.weatherSource)
                .put("kind", x.kind).put("gear", JSONArray(x.gear))
                .put("kairosEventId", x.kairosEventId)
                .put("trackTemps", JSONArray(x.trackTemps.map { t ->
                    JSONObject().put("at", t.atMs).put("c", t.c)
                }))
                .put("photos", JSONArray(x.photos))
                .put("startCold", nums(x.startCold))
                .put("accessInfo", x.accessInfo)
                .put("trackEnd", x.trackEnd)
                .put("prep", JSONArray(x.prep.map { p ->
                    JSONObject().put("id", p.id).put("title", p.title)
                        .put("daysBefore", p.daysBefore).put("done", p.done)
                        .put("doneAt", p.doneAt ?: JSONObject.NULL)
                        .put("updatedAt", p.updatedAt)
                        .put("deletedAt", p.deletedAt ?: JSONObject.NULL)
                        .put("kairosId", p.kairosId)
                        .put("high", p.high)
                }))
                .put("plan", JSONArray(x.plan.map { pi ->
                    JSONObject().put("id", pi.id).put("time", pi.time)
                        .put("label", pi.label).put("kind", pi.kind)
                        .put("remind", pi.remind)
                        .put("dayOffset", pi.dayOffset)
                }))
        }))
        // Sessions store the four-corner temperature arrays through nums so null corners keep
        // their index; pyro is four nested arrays built the same way.
        root.put("sessions", JSONArray(d.sessions.map { s ->
            JSONObject().put("id", s.id).put("dayId", s.dayId).put("number", s.number)
                .put("time", s.time).put("tyreSetId", s.tyreSetId)
                .apply { s.tyreWear?.let { put("tyreWear", it) } }   // omitted when not set
                .put("laps", JSONArray(s.laps))
                .put("cold", nums(s.cold)).put("hot", nums(s.hot))
                .put("pyro", JSONArray(s.pyro.map { nums(it) }))
                .put("tyreNotes", JSONArray(s.tyreNotes))
                .put("notes", s.notes).put("updatedAt", s.updatedAt)
                .put("source", s.source)
                .put("telemetry", s.telemetry).put("durationMs", s.durationMs)
                .put("lapStats", JSONArray(s.lapStats.map { l ->
                    JSONObject().put("lap", l.lap).put("t", l.timeMs).put("vmax", l.vmaxKmh)
                        .put("vmin", l.vminKmh).put("brake", l.brakeG).put("lat", l.latG)
                        .put("dist", l.distM)
                }))
                .put("finishLine", JSONArray(s.finishLine))
                .put("kind", s.kind)
                .put("startLine", JSONArray(s.startLine))
                .put("obdFile", s.obdFile)
                .put("video", s.video)
                .put("videoFull", s.videoFull)
                .put("videoHud", s.videoHud)
                .put("videoStartMs", s.videoStartMs)
                .put("videoPhone", s.videoPhone)
                .put("videoPhoneStartMs", s.videoPhoneStartMs)
                .put("videoMore", s.videoMore)
                .put("gpsFile", s.gpsFile).put("startedAt", s.startedAt)
                .put("timeAt", s.timeAt)
                .put("distanceM", s.distanceM)
                .put("movingMs", s.movingMs)
                .put("setup", JSONObject().apply { s.setup.forEach { (k, v) -> put(k, v) } })
                .put("weather", s.weather?.let { w ->
                    JSONObject()
                        .put("air", w.airC ?: JSONObject.NULL)
                        .put("code", w.code)
                        .put("rain", w.rainMm ?: JSONObject.NULL)
                        .put("wind", w.windKmh ?: JSONObject.NULL)
                        .put("src", w.source)
                        .put("codes", JSONArray(w.codes))
                } ?: JSONObject.NULL)
                .put("wxManual", s.wxManual)
        }))
        // The deletion map is copied as key to value pairs; read recovers each value with optLong.
        root.put("deleted", JSONObject().apply { d.deleted.forEach { (k, v) -> put(k, v) } })
        // The key order in write does not match the positional order of the PitData or entity
        // constructors; read maps every field by key name.
        return root
    }

    /**
     * Parses a document produced by write. Any top-level section that is missing becomes an empty
     * list through objs, but every entry needs an "id", because getString throws JSONException
     * when that key is absent.
     */
    fun read(o: JSONObject): PitData {
        // Specs are read with optString, so a non-string spec value is stringified rather than
        // rejected.
        val cars = o.optJSONArray("cars").objs().map { j ->
            val specs = j.optJSONObject("specs")?.let { sp ->
                sp.keys().asSequence().associateWith { k -> sp.optString(k) }
            } ?: emptyMap()
            // Arguments are positional and follow the Car constructor, not the write order;
            // ownership falls back to "own" when missing or empty.
            Car(
                j.getString("id"), j.optString("name"), j.optString("model"),
                j.optString("year"), j.optString("notes"), j.optLong("updatedAt"),
                j.optString("ownership").ifEmpty { "own" },
                j.optString("adviceProfile"), j.optString("weightKg"), specs,
                j.optString("gears"), j.optString("rpmMax"), j.optString("redline"),
                j.optString("photo"),
                j.optString("ctekCode"), j.optString("ctekMac"), j.optBoolean("androidAuto"),
                j.optString("curve")
            )
        }
        // Defaults fill gaps in older or partial data: category "other", currency "CHF", source
        // "manual", amount 0.0. A NaN liters value is also forced to 0.0, so this field is never
        // null.
        val expenses = o.optJSONArray("expenses").objs().map { j ->
            Expense(
                j.getString("id"), j.optString("carId"), j.optString("dayId"),
                j.optString("date"),
                j.optString("category", "other"), j.optString("label"),
                j.optDouble("amount", 0.0), j.optString("currency", "CHF"),
                j.optString("vendor"), j.optString("note"),
                j.optString("source", "manual"),
                j.optJSONArray("photos").let { ph ->
                    if (ph == null) emptyList() else (0 until ph.length()).map { i -> ph.getString(i) }
                },
                j.optString("group"), j.optLong("updatedAt"),
                j.optInt("odo"),
                j.optDouble("liters", 0.0).let { if (it.isNaN()) 0.0 else it }
            )
        }
        // optInt with defaults means a set written without count or wear reads back as 4 tyres at
        // 100.
        val tyreSets = o.optJSONArray("tyreSets").objs().map { j ->
            TyreSet(j.getString("id"), j.optString("carId"), j.optString("name"),
                j.optString("brand"), j.optString("size"), j.optString("notes"),
                j.optBoolean("archived"), j.optLong("updatedAt"),
                j.optString("model"), j.optInt("count", 4),
                j.optInt("wear", 100))
        }
        // Optional numeric day fields use optNum, so absent, null or NaN all become null. Gear and
        // photo lists drop empty strings, and plan items default to kind "session", reminders on
        // and a day offset of 0.
        val days = o.optJSONArray("days").objs().map { j ->
            TrackDay(
                j.getString("id"), j.optString("carId"), j.optString("date"),
                j.optString("zone"),
                j.optString("track"), j.optString("organizer"),
                j.optNum("cost"),
                j.optNum("fuelLiters"), j.optString("fuelNotes"),
                j.optNum("airTemp"), j.optNum("trackTemp"),
                j.optString("sky"), j.optString("notes"),
                j.optLong("updatedAt"), j.optString("circuitId"),
                j.optString("country"),
                j.optNum("lat"), j.optNum("lon"),
                j.optNum("rainMm"), j.optString("weatherSource"),
                j.optString("kind"),
                gear = j.optJSONArray("gear")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
                } ?: emptyList(),
                prep = j.optJSONArray("prep").objs().map { p ->
                    PrepTask(p.getString("id"), p.optString("title"),
                        p.optInt("daysBefore"), p.optBoolean("done"),
                        p.optLongOrNull("doneAt"), p.optLong("updatedAt"),
                        p.optLongOrNull("deletedAt"), p.optString("kairosId"),
                        p.optBoolean("high"))
                },
                plan = j.optJSONArray("plan").objs().map { p ->
                    PlanItem(p.getString("id"), p.optString("time"),
                        p.optString("label"), p.optString("kind", "session"),
                        p.optBoolean("remind", true),
                        p.optInt("dayOffset", 0))
                },
                kairosEventId = j.optString("kairosEventId"),
                trackTemps = j.optJSONArray("trackTemps").objs().mapNotNull { t ->
                    val c = t.optDouble("c")
                    // optDouble without a default yields NaN when "c" is missing or not numeric,
                    // so such readings are skipped rather than stored as 0.
                    if (c.isNaN()) null else TrackTempMeasure(t.optLong("at"), c)
                },
                photos = j.optJSONArray("photos")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
                } ?: emptyList(),
                startCold = j.optJSONArray("startCold").fixed4(),
                accessInfo = j.optString("accessInfo"),
                trackEnd = j.optString("trackEnd")
            )
        }
        // number defaults to 1. tyreWear is only read when the key exists, matching write, which
        // omits it when unset. pyro and tyreNotes always produce four entries, with three pyro
        // values each, whatever the stored array lengths.
        val sessions = o.optJSONArray("sessions").objs().map { j ->
            TrackSession(
                j.getString("id"), j.optString("dayId"), j.optInt("number", 1),
                j.optString("time"),
                j.optString("tyreSetId"),
                j.takeIf { it.has("tyreWear") }?.optInt("tyreWear"),
                j.optJSONArray("laps").let { a ->
                    if (a == null) emptyList() else (0 until a.length()).map { i -> a.optLong(i) }
                },
                j.optJSONArray("cold").fixed4(), j.optJSONArray("hot").fixed4(),
                j.optJSONArray("pyro").let { a -> (0 until 4).map { a?.optJSONArray(it).fixed(3) } },
                j.optJSONArray("tyreNotes").let { a -> (0 until 4).map { a?.optString(it) ?: "" } },
                j.optString("notes"), j.optLong("updatedAt"),
                j.optString("source"),
                j.optString("telemetry"), j.optLong("durationMs"),
                j.optJSONArray("lapStats").objs().map { l ->
                    LapStat(l.optInt("lap"), l.optLong("t"), l.optDouble("vmax", 0.0),
                        l.optDouble("vmin", 0.0), l.optDouble("brake", 0.0),
                        l.optDouble("lat", 0.0), l.optDouble("dist", 0.0))
                },
                j.optJSONArray("finishLine")?.let { a ->
                    if (a.length() == 4) (0 until 4).map { a.optDouble(it) }.takeIf { it.none(Double::isNaN) }
                    else null
                } ?: emptyList(),
                j.optString("gpsFile"), j.optLong("startedAt"),
                j.optLong("timeAt"),
                j.optJSONObject("weather")?.let { w ->
                    SessionWeather(w.optNum("air"), w.optInt("code", -1),
                        w.optNum("rain"), w.optNum("wind"),
                        w.optString("src"),
                        w.optJSONArray("codes")?.let { a -> (0 until a.length()).map { a.optInt(it) } }
                            ?: emptyList())
                },
                j.optDouble("distanceM", 0.0).let { it.takeUnless(Double::isNaN) ?: 0.0 },
                j.optLong("movingMs"),
                j.optJSONObject("setup")?.let { o ->
                    o.keys().asSequence().associateWith { o.optString(it) }
                } ?: emptyMap(),
                j.optString("kind"),
                j.optJSONArray("startLine")?.let { a ->
                    if (a.length() == 4) (0 until 4).map { a.optDouble(it) }.takeIf { it.none(Double::isNaN) }
                    else null
                } ?: emptyList(),
                j.optString("obdFile"),
                j.optString("video"),
                j.optString("videoFull"),
                j.optString("videoHud"),
                j.optLong("videoStartMs"),
                j.optString("videoPhone"),
                j.optLong("videoPhoneStartMs"),
                j.optString("videoMore"),
                j.optString("wxManual")
            )
        }
        // Deletion entries are rebuilt as key to Long; a missing object yields an empty map.
        val deleted = o.optJSONObject("deleted")?.let { d ->
            d.keys().asSequence().associateWith { k -> d.optLong(k) }
        } ?: emptyMap()
        // PitData takes tyre sets, days and sessions before expenses, so this argument order must
        // track its constructor, not the write order.
        return PitData(cars, tyreSets, days, sessions, expenses, deleted)
    }

    /**
     * Writes JSONObject.NULL for a null value, so the key stays present as JSON null.
     */
    private fun JSONObject.putNum(k: String, v: Double?) = put(k, v ?: JSONObject.NULL)
    /**
     * Returns null for an absent key, a JSON null, or a value optDouble cannot turn into a number
     * (NaN). For example, "airTemp": null reads as null, and "airTemp": 18.5 reads as 18.5.
     */
    private fun JSONObject.optNum(k: String): Double? =
        if (isNull(k) || !has(k)) null else optDouble(k).takeUnless { it.isNaN() }
    /**
     * Like optNum but for timestamps; an explicit JSON null, as written for doneAt and deletedAt,
     * reads back as null rather than 0.
     */
    private fun JSONObject.optLongOrNull(k: String): Long? =
        if (isNull(k) || !has(k)) null else optLong(k)
    /**
     * Keeps list positions by writing JSON null for missing entries; for example, [31.0, null,
     * 30.5, null] stays four elements long, which fixed relies on to map corners back by index.
     */
    private fun nums(l: List<Double?>): JSONArray =
        JSONArray().apply { l.forEach { put(it ?: JSONObject.NULL) } }

    /**
     * Treats a missing array as empty; getJSONObject throws if any element is not an object, so
     * one malformed entry fails the whole read.
     */
    private fun JSONArray?.objs(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /**
     * The four-slot form used for cold, hot and startCold corner temperatures.
     */
    private fun JSONArray?.fixed4() = fixed(4)

    // Always n entries; missing, null or NaN values become null.
    private fun JSONArray?.fixed(n: Int) = (0 until n).map { i ->
        val a = this
        // Pads short or absent arrays and discards extra entries; for example, [31.5, null] with n
        // = 4 gives [31.5, null, null, null], and a null array gives four nulls.
        if (a == null || i >= a.length() || a.isNull(i)) null
        else a.optDouble(i).takeUnless { it.isNaN() }
    }
}
