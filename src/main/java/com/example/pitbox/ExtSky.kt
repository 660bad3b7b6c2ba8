package com.example.pitbox

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf

/** Vue du ciel du GPS externe, reconstruite à partir des phrases NMEA
 *  (GSV arrive en plusieurs paquets, bufferisés par constellation).
 *  L'affichage est mis à jour au plus une fois par seconde, sur les RMC. */
object ExtSky {
    val sats = mutableStateOf<List<Sky.Sat>>(emptyList()); val gsa = mutableStateOf<ExtGps.Gsa?>(null)
    val gga = mutableStateOf<ExtGps.Gga?>(null); val hz = mutableDoubleStateOf(0.0)
    val hist = mutableStateOf<List<Sky.Point>>(emptyList())   // historique précision + nombre de sats
    private val h = Sky.History()
    private val rate = Sky.Rate()
    private var lastGga: ExtGps.Gga? = null; private var lastGsa: ExtGps.Gsa? = null
    private val byTalker = HashMap<Int, MutableList<ExtGps.SatInfo>>()
    private val done = HashMap<Int, List<ExtGps.SatInfo>>()   // cycles complets
    /**
     * Keyed by constellation and PRN, since the same PRN can appear in several constellations.
     */
    private val used = HashSet<Pair<Int, Int>>()
    private var lastUi = 0L

    @Synchronized
    fun line(l: String) {
        val now = System.currentTimeMillis(); val cons = ExtGps.talkerCons(l)
        // GSV : bufferise par constellation, publie le cycle complet
        ExtGps.gsv(l)?.let { (msg, total, list) ->
            if (msg == 1) byTalker[cons] = mutableListOf()
            // getOrPut also covers a cycle joined mid-way, without message 1.
            byTalker.getOrPut(cons) { mutableListOf() }.addAll(list)
            // Only the last packet publishes, so partial GSV cycles are never shown.
            if (msg == total) done[cons] = byTalker[cons]?.toList() ?: emptyList()
        }
        // The GSA system ID is translated into the constellation numbering; unknown IDs fall back
        // to the sentence's talker.
        ExtGps.gsa(l)?.let { g -> val c = when (g.system) { 1 -> 1; 2 -> 3; 3 -> 6; 4 -> 5; 5 -> 4; else -> null }; g.prns.forEach { used.add(ExtGps.consOfPrn(it, c ?: cons) to it) }; lastGsa = g }
        ExtGps.gga(l)?.let { lastGga = it }
        // cadence mesurée sur les RMC ; affichage rafraîchi au plus une fois par seconde
        if (ExtGps.type(l) == "RMC" && ExtGps.rmc(l) != null) {
            // The rate is measured on every valid RMC, even when the display is not refreshed.
            val hzMeasured = rate.tick(now)
            if (now - lastUi >= 1000) {
                lastUi = now; hz.doubleValue = hzMeasured
                // Negative SNR is clamped to 0, and the "used" flag comes from GSA sentences
                // gathered since the last refresh.
                sats.value = done.flatMap { (c, l2) -> l2.map { s -> val sc = ExtGps.consOfPrn(s.prn, c); Sky.Sat(sc, s.prn, s.az.toFloat(), s.el.toFloat(), s.snr.coerceAtLeast(0).toFloat(), (sc to s.prn) in used) } }
                    .filter { it.elDeg >= 0 && it.azDeg >= 0 } // ignore les positions inconnues (az/el négatifs)
                    .distinctBy { it.cons to it.svid }
                gsa.value = lastGsa; gga.value = lastGga
                lastGga?.let { hist.value = h.add(Sky.Point(now, it.sats, ExtGps.accuracyM(it.hdop).toDouble())) }
                // Cleared after each refresh, so a satellite leaves "used" once GSA stops listing
                // it.
                used.clear()
            }
        }
    }
    @Synchronized
    fun clear() {
        byTalker.clear(); done.clear(); used.clear(); lastGga = null; lastGsa = null
        sats.value = emptyList(); gsa.value = null; gga.value = null; hz.doubleValue = 0.0
        hist.value = emptyList(); h.clear(); rate.clear()
    }
}
