package com.example.pitbox

import kotlin.math.exp
import kotlin.math.roundToInt

/** Baut aus den Live-Quellen (RaceBox bzw. Telefon-GPS, OBD, Pulsgurt) den
 *  HUD-Frame. */
object LiveStart {
    /* Anzeige-Glättung: zuletzt gezeigte Drehzahl, Zeitpunkt des letzten
     * Frames und die geglätteten Telefon-GPS-Werte. */
    private var shown: Float? = null
    /**
     * Starts at 0, so the first frame's time step hits the 500 ms cap.
     */
    private var lastMs = 0L
    private var sKmh: Float? = null
    private var sGl: Float? = null
    private var sGt: Float? = null
    /** Stabilisator für die Gangerkennung. */
    private val gearSt = Gears.Stable()

    /** Aktive Datenquellen; "phone" nur bei laufender Telefonaufnahme. */
    fun sources(phoneRec: Boolean): List<String> = listOfNotNull(
        if (phoneRec) "phone" else null,
        "data",
    )

    /** Bildschirmstufe 0/1/2: am Ladegerät 2, unter 20 % Akku 0, sonst 1. */
    fun screenLevel(plugged: Boolean, pct: Int?): Int =
        if (plugged) 2 else if (pct != null && pct < 20) 0 else 1

    /** Ein Rahmen aus den aktuellen Live-Werten; fehlende Werte bleiben null. */
    fun frame(): HudFrame {
        val v = RbDash.view.value
        val nowTicks = System.currentTimeMillis()
        // Drehzahl exponentiell glätten (Zeitkonstante 90 ms)
        val rpm = Obd.values["rpm"]?.toFloat()?.let { target ->
            val dtMs = (nowTicks - lastMs).coerceIn(0L, 500L)
            // Step factor 1 - e^(-dt/90): 90 ms gives about 0.63 and the 500 ms cap about 0.996. A
            // step of 0 keeps the old value.
            val k = 1f - exp(-dtMs / 90f)
            shown = shown?.plus((target - shown!!) * k) ?: target
            shown
        }
        // With no RPM the next value is shown raw instead of gliding from a stale one.
        if (rpm == null) shown = null
        // Uses the same cap as the RPM step and must be read before lastMs is updated.
        val dt = (nowTicks - lastMs).coerceIn(0L, 500L)
        // Telefon-GPS glätten, solange keine RaceBox verbunden ist
        val phoneSpeed = RaceBoxBle.state.value != "connected" && PhoneGps.state.value == "on"
        // When the RaceBox takes over, the phone smoothing state is cleared, so a later switch
        // back starts from the raw value.
        val speed = if (phoneSpeed) {
            val s = LiveSmooth.step(sKmh, v.kmh.toFloat(), dt, 110f)
            sKmh = s
            s.roundToInt()
        } else {
            sKmh = null
            v.kmh
        }
        val gLong = if (phoneSpeed) {
            val s = LiveSmooth.step(sGl, v.gLong.toFloat(), dt, 70f)
            sGl = s
            s
        } else {
            sGl = null
            v.gLong.toFloat()
        }
        val gLat = if (phoneSpeed) {
            val s = LiveSmooth.step(sGt, v.gLat.toFloat(), dt, 70f)
            sGt = s
            s
        } else {
            sGt = null
            v.gLat.toFloat()
        }
        // Must stay after every use of the time step, otherwise the next frame would measure from
        // the wrong point.
        lastMs = nowTicks
        return HudFrame(
            speed,                                              // km/h
            v.laps + 1,                                         // 1-basiert
            v.lapMs ?: 0L,                                      // 0 ohne Rundenzeit
            gLong,
            gLat,
            0,
            v.deltaMs?.let { it / 1000f },                      // Delta in Sekunden
            v.sectors.map { (ms, phase) -> (ms?.let { it / 1000f }) to phase },
            rpm,
            // Gas aus Pedal bzw. Drosselklappe, mit der Kalibrierung des aktuellen Autos
            Gaz.live(Obd.values["pedal"], Obd.values["throttle"], ThrottleCal.liveCar())?.toFloat(),
            Obd.values["coolant"]?.toFloat(),
            HrLive.note(nowTicks, liveBpm(
                HeartRate.state.value == "connected", HeartRate.bpm.intValue)),
            v.gVert?.toFloat(),
            null,
            oilTemp = Obd.values["oil"]?.toFloat(),
            track = RbDash.track(),
            pos = v.lat?.let { la -> v.lon?.let { lo -> la to lo } },
            ghost = ghost(v.lapMs),
        ).also { fr ->
            fr.bestSoFar = v.bestMs
            fr.volt = Obd.values["volt"]?.toFloat()
            fr.intake = Obd.values["intake"]?.toFloat()
            EnginePower.live(fr)
            // Zusatzwerte der Anzeige-Slots direkt aus den OBD-Werten
            fr.extra = ObdExtra.frame({ Obd.values[it] })
        }
    }

    /**
     * Reference position for the current lap time. Null when the ghost is off, there is no lap
     * time, or reference data is missing.
     */
    private fun ghost(lapMs: Long?): Pair<Double, Double>? {
        if (!Dash.ghostOn || lapMs == null) return null
        val t = RbDash.refT ?: return null
        val la = RbDash.refLat ?: return null
        val lo = RbDash.refLon ?: return null
        val gi = DashMap.ghostIndex(t, lapMs) ?: return null
        // Capped at the last index both arrays share, so latitude and longitude stay paired.
        val g = gi.coerceAtMost(minOf(la.size, lo.size) - 1)
        return la[g] to lo[g]
    }

    /** Puls nur bei verbundenem Gurt und im Bereich 25…250, sonst null. */
    fun liveBpm(connected: Boolean, bpm: Int): Int? =
        if (connected && bpm in 25..250) bpm else null
}
